/*
 * Tokenized request that reports the result of a TSM operation. It carries a success flag, an
 * error message and a session ID in the body, with the inherited AccessToken in the header.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

import java.util.UUID;

@MessageContract(
isWrapped = true, 
wrapperName = "NotifyTsmOperationStatusRequest", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class NotifyTsmOperationStatusRequest
extends TokenizedRequestBase {
	@MessageBodyMember(
			name = "ErrorMessage", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String errorMessage;
	
	@MessageBodyMember(
			name = "SessionID", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public UUID sessionID;
	
	/**
	 * Primitive boolean, so an unset flag reads false rather than null.
	 */
	@MessageBodyMember(
			name = "Success", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public boolean success;

}
