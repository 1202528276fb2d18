package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandParameter;

/**
 * Pass-in type for EjectCommand
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class EjectCommandParameter extends ClientCommandParameter {
}
