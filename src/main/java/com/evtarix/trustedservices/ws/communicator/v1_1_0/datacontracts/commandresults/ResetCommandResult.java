package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;

/**
 * Result type for ResetCommand.
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class ResetCommandResult extends ClientCommandResult {
    /**
     * Card ATR.
     */
    @DataMember(name = "Atr")
    public byte[] atr;
}
