/*
 * Shared reply shape for InitializeWalletRegistryResponse and
 * ServiceInstanceOperationResponseBase, and therefore also for the Provision and Terminate
 * responses. Each of them inherits a Status code and a TsmSessionInfo body member.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.InitializationStatusCode;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts.TsmSessionInfo;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
isWrapped = true, 
wrapperName = "InitializeTsmResponseBase", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeTsmResponseBase {
	@MessageBodyMember(
			name = "Status", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public InitializationStatusCode status;
	
	/**
	 * Session details for the TSM; see TsmSessionInfo for the members it contains.
	 */
	@MessageBodyMember(
			name = "TsmSessionInfo", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public TsmSessionInfo tsmSessionInfo;
}
