/*
 * Client proxy for a SOAP service contract named ICommunicator. Each of its three operations takes
 * a request message object, resolves a SOAP action through SoapHttpRequest.getAnnotatedAction, and
 * hands the request to the inherited soapHttpRequest, which returns an instance of the response
 * class it is given. The class keeps no state of its own beyond what AbstractSoapService sets up
 * from the constructor's URL. It does not check or enforce any order among the three calls.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.DisposeRequest;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.DisposeResponse;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.GetCommandRequest;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.GetCommandResponse;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.InitializeRequest;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts.InitializeResponse;
import com.evtarix.ws.AbstractSoapService;
import com.evtarix.ws.SoapFaultException;
import com.evtarix.ws.SoapHttpRequest;
import com.evtarix.ws.annotations.OperationContract;
import com.evtarix.ws.annotations.ServiceContract;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.xml.transform.TransformerException;

@ServiceContract(namespace = "http://namespaces.vendor.example/webservices/communicators/servicecontracts", name = "ICommunicator")
public class CommunicatorService extends AbstractSoapService {

	/**
	 * The URL string goes straight to AbstractSoapService, so a MalformedURLException raised there
	 * reaches the caller and no instance is created.
	 */
	public CommunicatorService(String URL) throws MalformedURLException {
		super(URL);
		
	}
	
	@OperationContract(name = "Initialize")
	public InitializeResponse initialize(InitializeRequest initializeRequest) throws SoapFaultException, IOException, TransformerException {
		// The action is looked up from the runtime class rather than from this method. The
		// response class passed to Call sets the type that Call returns.
		String action = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(action, initializeRequest, InitializeResponse.class);
	}
	
	@OperationContract(name = "GetCommand")
	public GetCommandResponse getCommand(GetCommandRequest getCommandRequest) throws SoapFaultException, IOException, TransformerException {
		String action = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(action, getCommandRequest, GetCommandResponse.class);
	}
	
	@OperationContract(name = "Dispose")
	public DisposeResponse dispose(DisposeRequest disposeRequest) throws SoapFaultException, IOException, TransformerException {
		String action = SoapHttpRequest.getAnnotatedAction(this.getClass());
		return this.soapHttpRequest.Call(action, disposeRequest, DisposeResponse.class);
	}
}
