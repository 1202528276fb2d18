/*
 * Defines the reply to RegisterSTUser, which carries a message and a success flag. Because the
 * flag is a boxed Boolean, a null value must be handled before unboxing.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "RegisterSTUserResponse",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class RegisterSTUserResponse {

	@MessageBodyMember(
			name = "Message",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String message;
	@MessageBodyMember(
			name = "Success",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public Boolean success;
}
