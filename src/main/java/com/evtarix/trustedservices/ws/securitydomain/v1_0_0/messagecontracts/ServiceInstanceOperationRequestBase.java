/*
 * Common request shape for provisioning and terminating a service instance. It extends
 * TokenizedRequestBase, so the AccessToken header is included, and adds DeviceInfo and
 * ServiceInstanceID as body members.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceInfo;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

import java.util.UUID;

@MessageContract(
isWrapped = true, 
wrapperName = "ServiceInstanceOperationRequestBase", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class ServiceInstanceOperationRequestBase
extends TokenizedRequestBase {
	@MessageBodyMember(
			name = "DeviceInfo", 
            namespace = 
            "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public DeviceInfo deviceInfo;
	
	/**
	 * A UUID, the same type as ServiceInstance.uid in the list reply.
	 */
	@MessageBodyMember(
			name = "ServiceInstanceID", 
            namespace = 
            "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public UUID serviceInstanceID;
}
