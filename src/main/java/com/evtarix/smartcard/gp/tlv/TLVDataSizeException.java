/*
 * Checked exception carrying only a message, for TLV data-size failures.
 */
package com.evtarix.smartcard.gp.tlv;

public class TLVDataSizeException extends Exception {
	private static final long serialVersionUID = 1L;

	public TLVDataSizeException(String message) {
		super(message);
	}
}
