/*
 * Checked exception carrying only a message, for TLV encoding failures.
 */
package com.evtarix.smartcard.gp.tlv;

public class TLVEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public TLVEncodingException(String message) {
		super(message);
	}
}
