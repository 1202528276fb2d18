/*
 * Reply to getServiceInstanceList. It holds an array of ServiceInstance entries under the
 * ServiceInstances body element in the message-contract namespace.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.ServiceInstance;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
isWrapped = true, 
wrapperName = "GetServiceInstanceListResponse", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class GetServiceInstanceListResponse {
	
	/**
	 * A plain array, with no wrapper list type. On a freshly constructed object the field is null
	 * until it is assigned.
	 */
	@MessageBodyMember(
			name = "ServiceInstances", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public ServiceInstance[] serviceInstances;

}
