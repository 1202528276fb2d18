/*
 * Response message whose body carries two strings. Its NextSequenceNo and SessionGuid headers come
 * from ResponseMessageBase.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "DisposeResponse")
public class DisposeResponse extends ResponseMessageBase {
    /**
     * Both strings stay null unless set; nothing here parses or checks their content.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "FeedbackFields")
    public String feedbackFields;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "OutputData")
    public String outputData;
}
