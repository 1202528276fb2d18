/*
 * Acts as a client proxy for the card-enrolment security-domain SOAP service, where each public
 * method sends one request object and returns the typed response. All eight operations follow the
 * same two steps. Each looks up the SOAP action through SoapHttpRequest.getAnnotatedAction and
 * then hands the action, the request and the expected response class to the inherited
 * soapHttpRequest.Call. The class keeps no state of its own beyond what the superclass sets up
 * from the endpoint URL.
 */
package com.evtarix.ellatro.ws.securitydomain.v1_0_0;

import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.GetWalletCredentialRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.GetWalletCredentialResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTUserRegistrationRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTUserRegistrationResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTWalletRegistryRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.InitializeSTWalletRegistryResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.ProvisionSTServiceInstanceRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.ProvisionSTServiceInstanceResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.RegisterSTUserRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.RegisterSTUserResponse;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.TerminateSTServiceInstanceRequest;
import com.evtarix.ellatro.ws.securitydomain.v1_0_0.messagecontracts.TerminateSTServiceInstanceResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusResponse;
import com.evtarix.ws.AbstractSoapService;
import com.evtarix.ws.SoapFaultException;
import com.evtarix.ws.SoapHttpRequest;
import com.evtarix.ws.annotations.OperationContract;
import com.evtarix.ws.annotations.ServiceContract;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;

@ServiceContract(
		name = "ISTSecurityDomainService",
		namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/servicecontracts"
		)
public class STSecurityDomainService extends AbstractSoapService {
	
	/**
	 * The endpoint string goes straight to AbstractSoapService. The declared MalformedURLException
	 * can only come from that superclass constructor, so an unparsable address fails here rather
	 * than at the first operation.
	 */
	public STSecurityDomainService(String endpointUrl)
			throws MalformedURLException {
		super(endpointUrl);
	}
	
	/**
	 * Sends the e-mail address that opens a user registration. The reply carries a message, a
	 * boxed success flag and a verification id.
	 */
	@OperationContract(name = "InitializeSTUserRegistration")
	public InitializeSTUserRegistrationResponse initializeSTUserRegistration (
			InitializeSTUserRegistrationRequest request) 
			throws SoapFaultException, IOException, TransformerException {
		
		// The action lookup takes the service class, not this method, and every operation below
		// repeats the same lookup. Any SoapFaultException, IOException or TransformerException
		// from either step reaches the caller unhandled.
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, InitializeSTUserRegistrationResponse.class);
	}
	
	/**
	 * Sends a verification code and its verification id, and gets back only a message and a
	 * success flag.
	 */
	@OperationContract(name = "RegisterSTUser")
	public RegisterSTUserResponse registerSTUser (
			RegisterSTUserRequest request) 
			throws SoapFaultException, IOException, TransformerException {
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, RegisterSTUserResponse.class);
	}
	
	/**
	 * The request holds only what TokenizedRequestBase supplies. The six strings in the reply are
	 * what STWalletCredential.createFrom copies into its read-only form.
	 */
	@OperationContract(name = "GetWalletCredential")
	public GetWalletCredentialResponse getWalletCredential (
			GetWalletCredentialRequest request) 
			throws SoapFaultException, IOException, TransformerException {
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, GetWalletCredentialResponse.class);
	}
	
	/**
	 * Sends the base wallet-registry request plus the mobile app OAuth token and secret. The reply
	 * adds a message, a success flag and STVirtualCardInfo to the base response fields.
	 */
	@OperationContract(name = "InitializeSTWalletRegistry")
	public InitializeSTWalletRegistryResponse initializeSTWalletRegistry (
			InitializeSTWalletRegistryRequest request) 
			throws SoapFaultException, IOException, TransformerException {
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, InitializeSTWalletRegistryResponse.class);
	}
	
	/**
	 * Unlike most operations here, this one takes its request and response types from the
	 * trustedservices message-contract package rather than the cardenrolment package.
	 */
	@OperationContract(name = "NotifyTsmOperationStatus")
	public NotifyTsmOperationStatusResponse notifyTsmOperationStatus(
            NotifyTsmOperationStatusRequest request)
            throws SoapFaultException, IOException, TransformerException{
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, NotifyTsmOperationStatusResponse.class);
	}
	
	/**
	 * Also uses trustedservices request and response types unchanged, with no cardenrolment
	 * subclass around them.
	 */
	@OperationContract(name = "GetServiceInstanceList")
	public GetServiceInstanceListResponse getServiceInstanceList(
            GetServiceInstanceListRequest request)
            throws SoapFaultException, IOException, TransformerException
	{
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, GetServiceInstanceListResponse.class);
	}
	
	/**
	 * The request subclass adds no fields to the base provisioning request. The response adds a
	 * message, a success flag and STVirtualCardInfo.
	 */
	@OperationContract(name = "ProvisionServiceInstance")
	public ProvisionSTServiceInstanceResponse provisionSTServiceInstance(
            ProvisionSTServiceInstanceRequest request)
            throws SoapFaultException, IOException, TransformerException{
		
		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, ProvisionSTServiceInstanceResponse.class);
		
	}
	
	/**
	 * Has the same shape as provisioning: the request is an empty subclass, and the reply carries
	 * STVirtualCardInfo, a message and a success flag.
	 */
	@OperationContract(name = "TerminateServiceInstance")
	public TerminateSTServiceInstanceResponse terminateServiceInstance(
            TerminateSTServiceInstanceRequest request)
            throws SoapFaultException, IOException, TransformerException{

		String soapAction = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(soapAction, request, TerminateSTServiceInstanceResponse.class);
		
	}
}
