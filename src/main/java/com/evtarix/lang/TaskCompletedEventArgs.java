/*
 * Carries a finished task's error and message, as given to the constructor; hasError reports
 * whether an error was supplied.
 */
package com.evtarix.lang;

public class TaskCompletedEventArgs extends EventArgs {
	private Throwable lastError;
	private String message;
	
	public TaskCompletedEventArgs(Throwable error, String message) {
		this.lastError = error;
		this.message = message;
	}
	
	public boolean hasError() {
		return this.lastError != null;
	}
	
	public Throwable getError() {
		return this.lastError;
	}
	
	public String getMessgae() {
		return this.message;
	}
}
