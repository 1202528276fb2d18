/*
 * Wraps exactly one of the three answer kinds, and getApprovalData returns it as an Object, so
 * callers find its kind with instanceof.
 */
package com.ellatro.virtualcard;

public class ApprovalData {
	
	private Object data = null;
	
	public ApprovalData(ApprovalData$TrueFalse trueFalse) {
		this.data = trueFalse;
	}
	
	public ApprovalData(ApprovalData$StringData stringData) {
		this.data = stringData;
	}
	
	public ApprovalData(ApprovalData$Enum enumData) {
		this.data = enumData;
	}
	
	public Object getApprovalData() { 
		return this.data;
	}
	
}
