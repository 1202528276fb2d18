/*
 * Defines a provisioning request that adds no fields and only renames the wrapper element. All of
 * its content comes from ProvisionServiceInstanceRequest.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.ProvisionServiceInstanceRequest;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "ProvisionSTServiceInstanceRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class ProvisionSTServiceInstanceRequest
			extends ProvisionServiceInstanceRequest {

	public ProvisionSTServiceInstanceRequest() {
		super();
	}

}
