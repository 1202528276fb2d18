/*
 * Defines the request that completes user registration. It sends a verification code together with
 * the verification id it belongs to, both as public strings that the caller sets.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "RegisterSTUserRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class RegisterSTUserRequest {
	
	@MessageBodyMember(
			name = "VerificationCode",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String verificationCode;
	@MessageBodyMember(
			name = "VerificationID",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String verificationID;
}
