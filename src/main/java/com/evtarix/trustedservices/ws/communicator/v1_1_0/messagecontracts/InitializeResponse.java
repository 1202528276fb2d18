/*
 * Response message whose body returns a ServiceVersion and a CommunicatorState. Its NextSequenceNo
 * and SessionGuid headers come from ResponseMessageBase.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.CommunicatorState;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.datacontracts.ServiceVersion;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "InitializeResponse")
public class InitializeResponse extends ResponseMessageBase {
    /**
     * ServiceVersion is imported from the shared com.evtarix.ws.datacontracts package, not from
     * this versioned contract package.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "ServiceVersion")
    public ServiceVersion serviceVersion;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "State")
    public CommunicatorState state;
}
