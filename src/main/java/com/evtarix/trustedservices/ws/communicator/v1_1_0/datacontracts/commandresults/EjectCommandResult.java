package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;

/**
 * Result type for EjectCommand.
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class EjectCommandResult extends ClientCommandResult {
}
