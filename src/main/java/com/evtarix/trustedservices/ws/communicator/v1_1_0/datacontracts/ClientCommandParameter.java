/*
 * Empty base type for command parameters. It carries no members and gives ClientCommand.parameter
 * a single declared type that the concrete parameter subclasses can stand in for.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.KnownType;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.CommandListParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.ConnectCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.DisconnectCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.EjectCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.ResetCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters.TransmitCommandParameter;

/**
 * KnownType names the six concrete parameter subclasses that the serializer is given for this base
 * type. A new parameter subclass belongs in this list too, next to the existing ones.
 */
@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
@KnownType(types = {
	CommandListParameter.class,
	ConnectCommandParameter.class,
	DisconnectCommandParameter.class,
	EjectCommandParameter.class,
	ResetCommandParameter.class,
	TransmitCommandParameter.class	
})
public class ClientCommandParameter {

}
