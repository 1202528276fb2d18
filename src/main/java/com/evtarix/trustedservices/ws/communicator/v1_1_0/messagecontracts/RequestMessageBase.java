/*
 * Base for DisposeRequest, GetCommandRequest and InitializeRequest. It sends a sequence number and
 * a session GUID as message headers rather than as body members.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.annotations.MessageHeader;

import java.util.UUID;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts")
public class RequestMessageBase {
    /**
     * Sent as header SequenceNo; ResponseMessageBase maps its same-named field to NextSequenceNo
     * instead.
     */
    @MessageHeader(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "SequenceNo")
    public int sequenceNo;
    @MessageHeader(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "SessionGuid")
    public UUID sessionGuid;
}
