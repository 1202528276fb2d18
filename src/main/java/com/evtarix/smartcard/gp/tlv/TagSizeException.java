/*
 * Checked exception for tag-size failures, offering the standard Exception constructors for every
 * message and cause combination.
 */
package com.evtarix.smartcard.gp.tlv;

public class TagSizeException extends Exception {
	private static final long serialVersionUID = 1L;

	public TagSizeException() {
		super();
	}
	
	public TagSizeException(String message) {
		super(message);
	}

	public TagSizeException(String message, Throwable cause) {
		super(message, cause);
	}
		
	public TagSizeException(Throwable cause) {
		super(cause);
	}

}
