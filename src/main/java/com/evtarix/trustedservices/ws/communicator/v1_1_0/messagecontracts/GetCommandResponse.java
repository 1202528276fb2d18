/*
 * Response message whose body returns a ClientCommand, a boolean flag and a ProvisioningProgress
 * value, on top of the NextSequenceNo and SessionGuid headers from ResponseMessageBase. It pairs
 * by name with GetCommandRequest, which carries a ClientCommandResult.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ClientCommand;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.ProvisioningProgress;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "GetCommandResponse")
public class GetCommandResponse extends ResponseMessageBase {
    /**
     * Typed as the base ClientCommand, so any subtype can be placed here.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "Command")
    public ClientCommand command;
    /**
     * A plain boolean, so it is false unless set.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "EndOfSession")
    public boolean endOfSession;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "Progress")
    public ProvisioningProgress progress;
}
