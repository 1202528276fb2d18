package com.evtarix.ws;

import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

/**
 * An exception representing a WSDL SOAP fault body node.
 * 
 * @see Exception
 */
@MessageContract(isWrapped = true,  wrapperName="Fault", wrapperNamespace="http://schemas.xmlsoap.org/soap/envelope/")
public class SoapFaultException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
     * In case of SOAP it was possible to read/parse the response
     * stream, so it was a SOAP fault. 
     */
    private boolean isSoapFaultObject = true;
    
    
    
    /*
     * Data properties bellow provide access to data, which exists in the instance of
     * SOAP Fault message. Calling code can get access to this information in order to
     * provide better error messages, or compensate this another way.
     */
	@MessageBodyMember(name="faultcode")
	public String faultCode;
	
	@MessageBodyMember(name="faultstring")
	public String	faultString;
	
	@MessageBodyMember(name="faultactor")
	public String	faultActor;
	
	@MessageBodyMember(name="detail")
	public String	detail;
	
	/**
	 * Not bound to the fault body, so a fault read from a response keeps 0. Only the two status
	 * constructors set it.
	 */
	public int statusCode;
    
    
    /**
     * Leaves isSoapFaultObject true, marking an instance built from a parsed Fault body.
     */
    public SoapFaultException() { super();}
    
    /**
     * Marks a failure whose response could not be read as a SOAP fault. statusCode holds the HTTP
     * status.
     */
    public SoapFaultException(int statusCode, String message) {
        super(message);
        this.isSoapFaultObject = false;
        this.statusCode = statusCode;
    }
    
    public SoapFaultException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.isSoapFaultObject = false;
        this.statusCode = statusCode;
    }

    /**
     * Check is it "real" SOAP Fault or some others error
     * 
     * @return <b>true</b> if it is an SOAP fault otherwise <b>false</b>
     */
    public boolean isSoapFault() {
        return isSoapFaultObject;
    }

}
