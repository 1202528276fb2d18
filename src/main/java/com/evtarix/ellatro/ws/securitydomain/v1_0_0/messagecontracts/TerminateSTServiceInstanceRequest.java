/*
 * Defines a termination request that adds no fields and differs from
 * TerminateServiceInstanceRequest only in its wrapper element name and namespace.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TerminateServiceInstanceRequest;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "TerminateSTServiceInstanceRequest",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class TerminateSTServiceInstanceRequest 
				extends TerminateServiceInstanceRequest {

}
