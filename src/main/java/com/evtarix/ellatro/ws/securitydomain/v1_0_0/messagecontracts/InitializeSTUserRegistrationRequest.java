/*
 * Defines the wrapped request that starts user registration. It carries a single e-mail address in
 * the cardenrolment message namespace, and the caller sets that public field directly.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "InitializeSTUserRegistrationRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeSTUserRegistrationRequest {

	@MessageBodyMember(
			name = "EmailAddress",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String emailAddress;
	
}
