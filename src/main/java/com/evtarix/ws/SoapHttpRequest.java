/*
 * Sends a request object as a SOAP envelope by HTTP POST and turns the reply into a typed response
 * or a thrown fault. The constructor fixes the target URL and setProxy may change the proxy. Each
 * Call opens a new connection, serializes the request with the shared serializer, writes it as
 * UTF-8 and reads the whole reply. It then deserializes the reply into the response class on HTTP
 * 200, or into a SoapFaultException otherwise. getAnnotatedAction builds a SOAPAction value from
 * contract annotations by finding the calling contract method on the current thread's stack.
 */
package com.evtarix.ws;

import com.evtarix.lang.Func$With1Arg;
import com.evtarix.lang.IterableHelper;
import com.evtarix.lang.StringHelper;
import com.evtarix.w3c.dom.XmlDocumentHelper;
import com.evtarix.ws.annotations.OperationContract;
import com.evtarix.ws.annotations.ServiceContract;
import com.evtarix.ws.serialization.SoapSerializer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

/**
 * Provides an underlying mechanism to initiate HTTP SOAP requests
 * for web service calls.
 */
public class SoapHttpRequest {

private final static Logger LOGGER = Logger.getLogger(SoapHttpRequest.class.getName());
	
	private final String USER_AGENT = "Mozilla/5.0";
	private URL serviceUrl = null;
	/**
	 * Connections go direct until setProxy supplies a proxy.
	 */
	private Proxy proxy = Proxy.NO_PROXY;
	/**
	 * One serializer is reused by every call made through this instance.
	 */
	private SoapSerializer soapSerializer = new SoapSerializer();
	
	
	/**
	 * Initializes a new instance of the {@link SoapHttpRequest} class.
	 * 
	 */
	public SoapHttpRequest(String targetServiceUrl) throws MalformedURLException {
		this.serviceUrl = new URL(targetServiceUrl);
	}

	/**
	 * Set the preferred proxy to use for the HTTP connection.
	 * 
	 * @param newProxy The new proxy.
	 */
	public void setProxy(Proxy newProxy) {
		// A null argument resets to a direct connection rather than storing null, so
		// openConnection always receives a proxy object.
		this.proxy = (newProxy == null ? Proxy.NO_PROXY : newProxy);
	}
	
	/**
	 * surl is only sent as the SOAPAction header; the POST always goes to the URL given to the
	 * constructor.
	 */
	public <TReq, TResp> TResp Call(String surl, TReq request, Class<TResp> responseClass) throws
    	SoapFaultException, IOException, TransformerException
    {
        final boolean IS_REQUEST_SUCCEEDED;
        final int responseCode;
    			
        HttpURLConnection httpUrlConnection = 
        	(HttpURLConnection) serviceUrl.openConnection(proxy);
        
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setRequestProperty("User-Agent", USER_AGENT);
        httpUrlConnection.setRequestProperty("Content-Type", "text/xml");
        httpUrlConnection.setRequestProperty("SOAPAction", surl);
        
        // Send the post message
        httpUrlConnection.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(
        		httpUrlConnection.getOutputStream());
        
        String requestEnvelopeXml;
        try {
        	// Serialize the instance of the request object into SOAP message XML envelope
        	requestEnvelopeXml = soapSerializer.serialize(request);
        	if (LOGGER.isLoggable(Level.INFO)) {
        		LOGGER.info(XmlDocumentHelper.formatDocument(
        				XmlDocumentHelper.documentFromXml(requestEnvelopeXml)));
        	}
        } catch (Exception instanceException) {
        	// Logging sits inside this try, so a request that cannot be reparsed for the log also
        	// aborts the call with this exception.
        	throw new IllegalArgumentException("Failed to serialized SOAP request message. Refer inner exception for details.", instanceException);
        }
        
        wr.write(requestEnvelopeXml.getBytes("UTF-8"));
        wr.flush();
        wr.close();
        
        // Reading the status sends the request and waits for the reply; only exactly 200 counts as
        // success, so 202 or 204 take the fault path below.
        responseCode = httpUrlConnection.getResponseCode();
        IS_REQUEST_SUCCEEDED = 
            (responseCode == HttpURLConnection.HTTP_OK);
        
        // getErrorStream returns null when the server sent no body, so an empty stream stands in
        // and the response text becomes "".
        InputStream responseStream = IS_REQUEST_SUCCEEDED 
        	? httpUrlConnection.getInputStream() 
        	: httpUrlConnection.getErrorStream();
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(
        	responseStream != null ? responseStream : new ByteArrayInputStream(new byte[0]), "UTF-8"));
        
        StringBuffer response = new StringBuffer();

        // The reply is read in chunks of up to 2048 characters until end of stream.
        char[] chars = new char[2048];
        int nchars;
        while ((nchars = inputReader.read(chars, 0, chars.length)) != -1)
            response.append(chars, 0, nchars);
        
        inputReader.close();
        
        final String responseEnvelopeXml = response.toString();
        
        if (LOGGER.isLoggable(Level.INFO)) {
            // A body that is not well-formed XML is logged as raw text instead.
            try {
                LOGGER.info(
        		    XmlDocumentHelper.formatDocument(
        			    XmlDocumentHelper.documentFromXml(
        				    responseEnvelopeXml)));
            } catch (Exception logException) {
                LOGGER.info(responseEnvelopeXml);
            }
        }
        
        if (!IS_REQUEST_SUCCEEDED) {
			final SoapFaultException soapFault;
			try {
				// On a non-200 status the body is parsed as a SOAP Fault; if that fails, the
				// status code and raw body are thrown with isSoapFault returning false.
				soapFault = soapSerializer.deserialize(
					responseEnvelopeXml, 
					SoapFaultException.class);
			}
			catch (Exception ex) {
				throw new SoapFaultException(
					responseCode, 
					responseEnvelopeXml, 
					ex);
			}
			// The parsed fault is thrown unchanged; the response code is not stored in it here.
			throw soapFault;
        }
        
        
        // Deserialize the response envelope into instance of response class
		try {
			return (TResp)soapSerializer.deserialize(
				responseEnvelopeXml,
				responseClass);
		}
		catch (Exception ex) {
			// A 200 reply whose body cannot be deserialized into the response class is also
			// reported as a SoapFaultException holding the code and raw body.
			throw new SoapFaultException(
				responseCode, 
				responseEnvelopeXml, 
				ex);
		}
    }
	
	/**
	 * Gets the Web Service Action URL for the specified service contract interface type.
	 * 
	 * @param serviceContractType
	 * 		The service contract interface type to get the action URL for.
	 */
	public static final String getAnnotatedAction(Class<?> serviceContractType) {
		
		// Scanning starts at index 2 to skip the first two frames, which normally belong to
		// getStackTrace and to this method.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for (int currentCallerFrameIndex=2; currentCallerFrameIndex < stackTraceElements.length; 
			currentCallerFrameIndex++) {
			StackTraceElement currentCallerFrame = stackTraceElements[currentCallerFrameIndex];
			
			// Check if the class of the current stack frame is the contract type.
			// If it is, examine the OperationContract annotation on the frame's method.
			if (serviceContractType.getName().equals(currentCallerFrame.getClassName())) {
				// The first public method with this name is used, so overloaded contract methods
				// all resolve to whichever one getMethods lists first.
				final String stackFrameMethodName = currentCallerFrame.getMethodName();
				try {
					final Method contractMethod = 
						IterableHelper.firstOrDefault(
							IterableHelper.asIterable(
								serviceContractType.getMethods()), 
							new Func$With1Arg<Method, Boolean>() {
								@Override
								public Boolean eval(Method method) {
									return method.getName().equals(stackFrameMethodName);
								}
							});
					
					final ServiceContract sca = serviceContractType.getAnnotation(ServiceContract.class);
					final OperationContract oca = contractMethod.getAnnotation(OperationContract.class);
					return StringHelper.appendPath(
						'/', 
						sca.namespace(), 
						sca.name(), 
						oca.name());
				}
				catch (Exception ex) {
					// A missing annotation or unmatched method prints the trace and lets the scan
					// go on to outer frames.
					ex.printStackTrace();
				}
			}
		}
		// An empty string means no frame on the stack belonged to the contract type.
		return "";
	}
}
