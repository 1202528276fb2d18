/*
 * Serializable parameter type with no fields of its own; only its class sets it apart from other
 * ClientCommandParameter subtypes.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandParameter;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class ConnectCommandParameter extends ClientCommandParameter {
}
