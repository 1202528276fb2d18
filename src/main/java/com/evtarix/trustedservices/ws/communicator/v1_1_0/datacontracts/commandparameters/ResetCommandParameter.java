package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandParameter;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ResetMode;

/**
 * Pass-in type for ResetCommand
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class ResetCommandParameter extends ClientCommandParameter {
    /**
     * Reset mode.
     */
    @DataMember(name = "Mode")
    public ResetMode mode;
}
