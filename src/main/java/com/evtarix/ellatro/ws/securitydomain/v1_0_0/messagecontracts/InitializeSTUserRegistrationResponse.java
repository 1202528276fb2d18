/*
 * Defines the reply to InitializeSTUserRegistration, which holds a message, a success flag and a
 * verification id.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "InitializeSTUserRegistrationResponse",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeSTUserRegistrationResponse {

	@MessageBodyMember(
			name = "Message",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String message;
	/**
	 * The field is a boxed Boolean, so it can be null as well as true or false, and unboxing a
	 * null throws NullPointerException.
	 */
	@MessageBodyMember(
			name = "Success",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public Boolean success;
	/**
	 * Both the field and the element name use the spelling VerficationID, unlike the
	 * VerificationID element of RegisterSTUserRequest.
	 */
	@MessageBodyMember(
			name = "VerficationID",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String verficationID;
}
