/*
 * Holds two display labels for a yes/no choice plus the chosen boolean, which stays false until
 * setAnswer is called.
 */
package com.ellatro.virtualcard;

public class ApprovalData$TrueFalse {
	
	private String trueName = null;
	private String falseName = null;
	private boolean answer = false;
	
	public ApprovalData$TrueFalse(String trueName, String falseName) {
		this.trueName = trueName;
		this.falseName = falseName;
	}
	
	public String getTrueName() {
		return this.trueName;
	}
	
	public String getFalseName() {
		return this.falseName;
	}
	
	/**
	 * Accepts either value with no validation.
	 */
	public void setAnswer(boolean answer) {
		this.answer = answer;
	}
	
	public boolean getAnswer() {
		return this.answer;
	}
}
