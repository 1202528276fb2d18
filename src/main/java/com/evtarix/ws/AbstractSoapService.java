package com.evtarix.ws;

import java.net.MalformedURLException;

/**
 * Represents an abstract Soap web service.
 */
public abstract class AbstractSoapService {
	
	/**
	 * The Soap HTTP request which allows the caller to easily consume
	 * remote services.
	 */
	protected SoapHttpRequest soapHttpRequest = null;
	
	/**
	 * Initializes a new instance of the {@link AbstractSoapService} class.
	 * 
	 * @param targetServiceUrl
	 *            The full URL to the target web service over HTTP.
	 */
	public AbstractSoapService(
		String targetServiceUrl) 
		throws MalformedURLException {

		// The URL is parsed here, so a malformed address fails at construction rather than on the
		// first call.
		this.soapHttpRequest = new SoapHttpRequest(targetServiceUrl);
	}
}
