/*
 * Extends the trustedservices wallet-registry request with a mobile app OAuth token and secret,
 * both serialized in the cardenrolment message namespace.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryRequest;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "InitializeSTWalletRegistryRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeSTWalletRegistryRequest 
		extends InitializeWalletRegistryRequest {

	/**
	 * The caller sets both OAuth values as plain public strings, and nothing here checks that they
	 * are non-null.
	 */
	@MessageBodyMember(
			name = "MobileAppOAuthSecret",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String mobileAppOAuthSecret;
	@MessageBodyMember(
			name = "MobileAppOAuthToken",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String mobileAppOAuthToken;
}
