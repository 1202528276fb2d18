/*
 * Defines the wrapped request for GetWalletCredential. It adds no fields, so all of its content
 * comes from TokenizedRequestBase, and its constructor only calls the base constructor.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TokenizedRequestBase;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "GetWalletCredentialRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class GetWalletCredentialRequest extends TokenizedRequestBase {

	public GetWalletCredentialRequest() {
		super();
	}

}
