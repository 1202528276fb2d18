/*
 * Request message carrying one ClientCommandResult in its body, next to the sequence and session
 * headers inherited from RequestMessageBase.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommandResult;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "GetCommandRequest")
public class GetCommandRequest extends RequestMessageBase {
    /**
     * Typed as the base ClientCommandResult, so in Java any subtype fits here, including a
     * CommandListResult that holds several results.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "PreviousCommandResult")
    public ClientCommandResult previousCommandResult;
}
