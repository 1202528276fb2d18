/*
 * Request message whose wrapped body holds two boolean flags. Its sequence number and session GUID
 * headers come from RequestMessageBase.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "DisposeRequest")
public class DisposeRequest extends RequestMessageBase {
    /**
     * Both flags are plain Java booleans, so they default to false when not set.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "RequestFeedbackFields")
    public boolean requestFeedbackFields;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "RequestOutputData")
    public boolean requestOutputData;
}
