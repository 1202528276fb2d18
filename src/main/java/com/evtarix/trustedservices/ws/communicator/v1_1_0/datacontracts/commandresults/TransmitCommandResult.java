package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandresults;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;

/**
 * Result type for TransmitCommand.
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class TransmitCommandResult extends ClientCommandResult {
    /**
     * Response data.
     */
    @DataMember(name = "Response")
    public byte[] response;
}
