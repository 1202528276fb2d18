/*
 * Reply to notifyTsmOperationStatus, holding a single Receipt string in the wrapped body.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
isWrapped = true, 
wrapperName = "NotifyTsmOperationStatusResponse", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class NotifyTsmOperationStatusResponse {
	@MessageBodyMember(
			name = "Receipt", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String receipt;

}
