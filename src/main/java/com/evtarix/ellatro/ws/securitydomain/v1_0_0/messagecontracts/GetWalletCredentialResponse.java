/*
 * Defines the wrapped GetWalletCredential reply, which holds three token/secret pairs as public
 * strings. STWalletCredential.createFrom copies these strings one to one into read-only getters.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "GetWalletCredentialResponse",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class GetWalletCredentialResponse {

	/**
	 * On STWalletCredential the issuer pair appears through getWRAIssuerSecret and
	 * getWRAIssuerToken, under WRA-prefixed names.
	 */
	@MessageBodyMember(
			name = "STIssuerSecret",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stIssuerSecret;
	@MessageBodyMember(
			name = "STIssuerToken",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stIssuerToken;
	@MessageBodyMember(
			name = "STWRACardSecret",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stWRACardSecret;
	@MessageBodyMember(
			name = "STWRACardToken",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stWRACardToken;
	@MessageBodyMember(
			name = "STWalletSecret",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stWalletSecret;
	/**
	 * createFrom copies these fields without any check, so a null here stays null in the resulting
	 * credential.
	 */
	@MessageBodyMember(
			name = "STWalletToken",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String stWalletToken;

}
