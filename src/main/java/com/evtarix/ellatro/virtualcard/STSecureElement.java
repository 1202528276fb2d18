/*
 * Presents a virtual card as a secure element: the descriptive getters return fixed strings, while
 * credential setters and getters forward to the card terminal. Every credential method casts the
 * inherited cardTerminal to STVirtualCardTerminal, so those calls only work when the object is
 * built on such a terminal; any other terminal type throws ClassCastException at the first
 * credential call.
 */
package com.evtarix.ellatro.virtualcard;

import com.evtarix.lang.StringHelper;
import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.AbstractSecureElement;

import java.io.IOException;

public class STSecureElement extends AbstractSecureElement {
	private String uniqueID = null;
	
	public STSecureElement(AbstractCardTerminal terminal) throws IOException {
		super(terminal);
	}
	
	/**
	 * The identity strings are constants, the same for every instance and independent of the
	 * terminal.
	 */
	@Override
	public String getManufacturerImpl() {
		return "EllaTro";
	}
	
	@Override
	public String getNameImpl() {
		return "Virtual Card";
	}

	@Override
	public String getOSImpl() {
		return "JAVA";
	}

	@Override
	public String getPlatformImpl() {
		return "GP";
	}

	@Override
	public String getVersionImpl() {
		return "2.1.1";
	}
	
	@Override
	public String getUniqueID() {
		if (StringHelper.isNullOrEmpty(this.uniqueID));
		return StringHelper.valueOf(uniqueID);
	}
	
	/**
	 * Both overloads pass every argument unchanged to the terminal; the getters below read back
	 * from that same terminal.
	 */
	public void setCredential(String issuerToken, String issuerSecret, String cardToken, String cardSecret) throws IOException {
		((STVirtualCardTerminal) cardTerminal).setCredential(issuerToken, issuerSecret, cardToken, cardSecret);
	}
	
	public void setCredential(String issuerToken, String issuerSecret, String cardToken, String cardSecret, String serviceEndpoint) throws IOException {
		((STVirtualCardTerminal) cardTerminal).setCredential(issuerToken, issuerSecret, cardToken, cardSecret, serviceEndpoint);
	}

	public String getIssuerToken() {
		return ((STVirtualCardTerminal) cardTerminal).getIssuerToken();
	}

	public String getIssuerSecret() {
		return ((STVirtualCardTerminal) cardTerminal).getIssuerSecret();
	}

	public String getCardToken() {
		return ((STVirtualCardTerminal) cardTerminal).getCardToken();
	}

	public String getCardSecret() {
		return ((STVirtualCardTerminal) cardTerminal).getCardSecret();
	}

	public String getServiceEndpoint() {return ((STVirtualCardTerminal) cardTerminal).getServiceEndpoint();}
}
