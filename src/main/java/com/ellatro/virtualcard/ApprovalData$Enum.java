/*
 * Holds a list of option strings and accepts as its answer only a string equal to one of them.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.ArrayList;

public class ApprovalData$Enum {
	
	private ArrayList<String> options = null;
	private String answer = null;
	
	public ApprovalData$Enum(ArrayList<String> options) {
		this.options = options;
	}
	
	public ArrayList<String> getOptions() {
		return this.options;
	}
	
	/**
	 * Throws NO_OPTIONS for a null list, and NO_MATCH for a null or unlisted answer; a rejected
	 * answer leaves the previous one in place.
	 */
	public void setAnswer(String answer) throws IOException {
		if (this.options == null) {
			throw new IOException("NO_OPTIONS");
		}
		
		if (answer == null) {
			throw new IOException("NO_MATCH");
		}
		
		for (short i = 0; i < this.options.size(); i++) {
			if ((this.options.get(i)).equals(answer)) {
				this.answer = answer;
				return;
			}
		}
		throw new IOException("NO_MATCH");
	}
	
	/**
	 * Null until setAnswer accepts a value.
	 */
	public String getAnswer() {
		return this.answer;
	}
	
}
