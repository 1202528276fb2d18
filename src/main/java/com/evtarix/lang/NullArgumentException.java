/*
 * Reports a null argument by its name, formatting the message from that name each time getMessage
 * is called.
 */
package com.evtarix.lang;

public class NullArgumentException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	private String name;
	
	public NullArgumentException(String name) {
		this.name = name;
	}

	@Override
	public String getMessage() {
		return String.format("Argument \"%s\" provided is null.", this.name);
	}
}
