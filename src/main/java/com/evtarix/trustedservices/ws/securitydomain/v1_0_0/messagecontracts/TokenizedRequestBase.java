/*
 * Base for requests that authenticate with a token. It is extended by
 * GetServiceInstanceListRequest, NotifyTsmOperationStatusRequest and
 * ServiceInstanceOperationRequestBase.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.annotations.MessageHeader;
import com.evtarix.ws.datacontracts.BinaryDataObject;

@MessageContract(
isWrapped = true, 
wrapperName = "TokenizedRequestBase", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class TokenizedRequestBase {
	/**
	 * Declared as a MessageHeader, so the token goes in the SOAP header, not the wrapped body, as
	 * a BinaryDataObject.
	 */
	@MessageHeader(
			name = "AccessToken", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public BinaryDataObject accessToken;
}
