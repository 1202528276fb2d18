/*
 * Serves as a data contract nested in the wallet-registry, provisioning and termination responses.
 * It carries a card API endpoint plus card and issuer token/secret pairs, and each field maps to
 * the element named in its DataMember annotation.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(
		namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/datacontract")
public class STVirtualCardInfo {

	@DataMember(
			name = "STCardApiEndpoint"
			)
	public String stCardApiEndpoint;
	@DataMember(
			name = "STCardSecret"
			)
	public String stCardSecret;
	@DataMember(
			name = "STCardToken"
			)
	public String stCardToken;
	@DataMember(
			name = "STIssuerSecret"
			)
	public String stIssuerSecret;
	@DataMember(
			name = "STIssuerToken"
			)
	public String stIssuerToken;

}
