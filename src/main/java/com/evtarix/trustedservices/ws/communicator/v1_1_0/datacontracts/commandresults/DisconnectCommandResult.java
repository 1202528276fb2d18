/*
 * Serializable result type with no fields of its own; only its class sets it apart from other
 * ClientCommandResult subtypes.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class DisconnectCommandResult extends ClientCommandResult {
}
