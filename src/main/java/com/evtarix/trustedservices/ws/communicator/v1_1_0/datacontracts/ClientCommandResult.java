/*
 * Base data contract for the result of a client command. It holds an error flag and an error
 * message that each listed result subclass inherits.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.runtime.serialization.annotation.KnownType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.CommandListResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.ConnectCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.DisconnectCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.EjectCommandResult;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults.TransmitCommandResult;

/**
 * KnownType names the five concrete result subclasses that the serializer is given for this base
 * type. A new result subclass belongs in this list as well.
 */
@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
@KnownType(types = {
	CommandListResult.class,
	ConnectCommandResult.class,
	DisconnectCommandResult.class,
	EjectCommandResult.class,
	TransmitCommandResult.class
})
public class ClientCommandResult {

	@DataMember(name="ErrorMessage")
	public String errorMessage;
	
	// This is a primitive boolean, so a result whose flag is never set reads false. errorMessage
	// is a separate reference that stays null unless assigned.
	@DataMember(name="HasError")
	public boolean hasError;
	
}
