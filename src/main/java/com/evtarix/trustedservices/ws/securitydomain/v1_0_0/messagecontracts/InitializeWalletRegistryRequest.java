/*
 * Request for initializeWalletRegistry. Unlike the other requests here, it does not extend
 * TokenizedRequestBase and carries no access token. Instead UserID and UserPIN are sent as SOAP
 * message headers. DeviceInfo, the registry name and PIN, and the secure element description go in
 * the wrapped body.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceInfo;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.SecureElementInfo;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.annotations.MessageHeader;

@MessageContract(
isWrapped = true, 
wrapperName = "InitializeWalletRegistryRequest", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class InitializeWalletRegistryRequest {
	@MessageBodyMember(
			name = "DeviceInfo", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public DeviceInfo deviceInfo;
	
	@MessageBodyMember(
			name = "RegistryName", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String registryName;
	
	@MessageBodyMember(
			name = "RegistryPIN", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String registryPIN;
	
	/**
	 * The Java field name differs from the wire name: secureElementInfo is serialized as
	 * SecureElement.
	 */
	@MessageBodyMember(
			name = "SecureElement", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public SecureElementInfo secureElementInfo;
	
	/**
	 * MessageHeader rather than MessageBodyMember, so this value lands in the SOAP header, not in
	 * the InitializeWalletRegistryRequest wrapper.
	 */
	@MessageHeader(
			name = "UserID", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String userID;
	
	@MessageHeader(
			name = "UserPIN", 
			namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
    public String userPIN;
}
