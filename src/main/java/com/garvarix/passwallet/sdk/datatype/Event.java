/*
 * Holds an event kind, an integer code and an optional payload for listeners; the one-argument
 * constructor sets code to 0 and extra to null, and there are no setters.
 */
package com.garvarix.passwallet.sdk.datatype;

/**
 * Event passed back to client via listener
 */
public class Event {
	private Type type;
	private int code;
	private Object extra; 
	
	public Event(Type type, int code, Object extra) {
		this.type = type;
		this.code = code;
		this.extra = extra;
	}
	
	public Event(Type type) {
		this.type = type;
		this.code = 0;
		this.extra = null;
	}
	
	public int getCode() {
		return code;
	}
	
	public Type getType() {
		return type;
	}

	public Object getExtra() {
		return extra;
	}
	
	@Override
	public String toString() {
		// The extra payload is left out of this text.
		return "Event:\r\n" +
				"\tType: " + type +
				"\r\n\t Code: " + code;
	}

	public enum Type {
		ERROR_OUT_OF_BULK_STORAGE(0);

		Type(int code) {}
	}
}
