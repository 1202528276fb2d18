/*
 * Extends the trustedservices wallet-registry response with a message, a success flag and the
 * nested virtual card details.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ellatro.ws.securitydomain.v1_0_0.datacontracts.STVirtualCardInfo;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryResponse;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
		isWrapped = true,
		wrapperName = "InitializeSTWalletRegistryResponse",
		wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeSTWalletRegistryResponse
		extends InitializeWalletRegistryResponse {
	@MessageBodyMember(
			name = "Message",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public String message;
	/**
	 * This field holds a reference to a nested STVirtualCardInfo, which may be null, so check it
	 * before reading its token or endpoint fields.
	 */
	@MessageBodyMember(
			name = "STVirtualCardInfo",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public STVirtualCardInfo stVirtualCardInfo;
	/**
	 * The field is a boxed Boolean, so null is possible alongside true and false.
	 */
	@MessageBodyMember(
			name = "Success",
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
	public Boolean success;
}
