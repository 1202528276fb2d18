/*
 * Client-side proxy for a SOAP service contract. Each public method takes a message-contract
 * request and gets a SOAP action string from SoapHttpRequest.getAnnotatedAction, using the runtime
 * class. It then passes the action, the request and the expected response class to the inherited
 * soapHttpRequest, whose Call result is returned as is. All five operations share that one
 * soapHttpRequest, which the superclass sets up from the guid given to the constructor. Nothing is
 * caught here, so SOAP faults, I/O errors and XML transform errors reach the caller unchanged.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0;

import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.GetServiceInstanceListResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.InitializeWalletRegistryResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.NotifyTsmOperationStatusResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.ProvisionServiceInstanceRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.ProvisionServiceInstanceResponse;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TerminateServiceInstanceRequest;
import com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts.TerminateServiceInstanceResponse;
import com.evtarix.ws.AbstractSoapService;
import com.evtarix.ws.SoapFaultException;
import com.evtarix.ws.SoapHttpRequest;
import com.evtarix.ws.annotations.OperationContract;
import com.evtarix.ws.annotations.ServiceContract;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;

/**
 * The ServiceContract name and namespace sit on the class itself, and the class is what getClass()
 * hands to getAnnotatedAction in every operation below.
 */
@ServiceContract(
name = "ISecurityDomainService",
namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/servicecontracts")
public class SecurityDomainService
extends AbstractSoapService {

/**
 * The guid goes straight to AbstractSoapService. MalformedURLException is declared because that
 * constructor can throw it, and then no proxy exists to call.
 */
public SecurityDomainService(String guid)
throws MalformedURLException {
    super(guid);
}

/**
 * Sends the wallet registry setup request, which authenticates with UserID and UserPIN headers
 * instead of an access token. The reply carries a status code plus TSM session info.
 */
@OperationContract(name = "InitializeWalletRegistry")
public InitializeWalletRegistryResponse initializeWalletRegistry(
   	 InitializeWalletRegistryRequest requestBody)
    throws SoapFaultException, IOException, 
    			TransformerException {
    
    // The lookup runs again on each call, and getClass() returns the runtime class, so a subclass
    // of this proxy is what the lookup receives.
    String action =
        SoapHttpRequest.getAnnotatedAction(
        		getClass());
    // The response class is passed explicitly so Call knows which type to produce from the reply.
    // Keep it equal to the method's return type when adding an operation.
    InitializeWalletRegistryResponse response = 
        this.soapHttpRequest.Call(
        		action, 
   			 requestBody, 
   			InitializeWalletRegistryResponse.class);
    		
    return response;
}

/**
 * Reports an operation outcome (success flag, error message, session ID) under an access token and
 * returns the reply holding a receipt string.
 */
@OperationContract(name = "NotifyTsmOperationStatus")
public NotifyTsmOperationStatusResponse notifyTsmOperationStatus(
  	 NotifyTsmOperationStatusRequest requestBody)
   throws SoapFaultException, IOException, 
   			TransformerException {
   
   String action =
       SoapHttpRequest.getAnnotatedAction(
       		getClass());
   NotifyTsmOperationStatusResponse response = 
       this.soapHttpRequest.Call(
       		action, 
  			 requestBody, 
  			NotifyTsmOperationStatusResponse.class);
   		
   return response;
}

/**
 * The request carries nothing beyond the inherited AccessToken header. The reply holds the
 * ServiceInstance array.
 */
@OperationContract(name = "GetServiceInstanceList")
public GetServiceInstanceListResponse getServiceInstanceList(
  	 GetServiceInstanceListRequest requestBody)
   throws SoapFaultException, IOException, 
   			TransformerException {
   
   String action =
       SoapHttpRequest.getAnnotatedAction(
       		getClass());
   GetServiceInstanceListResponse response = 
       this.soapHttpRequest.Call(
       		action, 
  			 requestBody, 
  			GetServiceInstanceListResponse.class);
   		
   return response;
}

/**
 * Sends DeviceInfo and a ServiceInstanceID under an access token. The reply has the same Status
 * and TsmSessionInfo members as wallet initialization.
 */
@OperationContract(name = "ProvisionServiceInstance")
public ProvisionServiceInstanceResponse provisionServiceInstance(
  	 ProvisionServiceInstanceRequest requestBody)
   throws SoapFaultException, IOException, 
   			TransformerException {
   
   String action =
       SoapHttpRequest.getAnnotatedAction(
       		getClass());
   ProvisionServiceInstanceResponse response = 
       this.soapHttpRequest.Call(
       		action, 
  			 requestBody, 
  			ProvisionServiceInstanceResponse.class);
   		
   return response;
}

/**
 * Uses the same request and response shape as provisionServiceInstance, with a different operation
 * name and wrapper element names.
 */
@OperationContract(name = "TerminateServiceInstance")
public TerminateServiceInstanceResponse terminateServiceInstance(
  	 TerminateServiceInstanceRequest requestBody)
   throws SoapFaultException, IOException, 
   			TransformerException {
   
   String action =
       SoapHttpRequest.getAnnotatedAction(
       		getClass());
   TerminateServiceInstanceResponse response = 
       this.soapHttpRequest.Call(
       		action, 
  			 requestBody, 
  			TerminateServiceInstanceResponse.class);
   		
   return response;
}
}
