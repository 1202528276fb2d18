/*
 * Carries one progress report: a minimum, a maximum, a current value and a message, stored as
 * given without checking their order, with no setters.
 */
package com.evtarix.lang;

public class TaskProgressedEventArgs extends EventArgs {
	private int minimum;
	private int maximum;
	private int value;
	private String message;
	
	public TaskProgressedEventArgs(int min, int max, int value, String message) {
		this.minimum = min;
		this.maximum = max;
		this.value = value;
		this.message = message;
	}
	
	public int getMinimum() {
		return minimum;
	}
	
	public int getMaximum() {
		return maximum;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getMessage() {
		return this.message;
	}
}
