package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.commandparameters;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandParameter;

/**
 * Pass-in type for TransmitCommand
 */
@DataContract(namespace = "http://namespaces.evtarix.com/webservices/communicators/datacontracts")
public class TransmitCommandParameter extends ClientCommandParameter {
    /**
     * Command data.
     */
    @DataMember(name = "Data")
    public byte[] data;
    /**
     * Expected SW.
     */
    @DataMember(name = "ExpectedSW")
    public int[] expectedSW;
}
