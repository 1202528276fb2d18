/*
 * Rescales progress events from a nested task into a sub-range of the parent task's 0–100 scale
 * and passes them on to the parent's handler with the same sender and message.
 */
package com.evtarix.trustedservices.ws;

import com.evtarix.lang.EventHandler;
import com.evtarix.lang.TaskProgressedEventArgs;

class SubtaskProgressedEventHandler implements EventHandler<TaskProgressedEventArgs>  {
	final SecurityDomainClient owner;
	private float basePercentageRatio;
	private float taskPercentageRatio;
	private EventHandler<TaskProgressedEventArgs> parentTaskProgressEventHandler;
	
	/**
	 * Start outside 0..100 becomes 0; end below start or above 100 becomes 100. Both are stored as
	 * fractions of 100: start 10 and end 90 give a base of 0.1 and a span of 0.8.
	 */
	public SubtaskProgressedEventHandler(SecurityDomainClient owner, int start, int end, EventHandler parentTaskProgressEventHandler) {
		this.owner = owner;
		this.basePercentageRatio = (float)0;
		this.taskPercentageRatio = (float)1;
		if(start < 0) {
			start = 0;
		} else if(start > 100) {
			start = 0;
		}
		
		if(end < start) {
			end = 100;
		} else if(end > 100) {
			end = 100;
		}
		this.parentTaskProgressEventHandler = parentTaskProgressEventHandler;
		this.basePercentageRatio = (float)start / 100;
		this.taskPercentageRatio = (float)(end - start) / 100;
	}
	
	/**
	 * Drops the event when there is no parent handler or no event. Otherwise, with start 10 and
	 * end 90, a subtask value of 50 over a range of 100 gives (0.5 × 0.8 + 0.1) × 100 = 50, and a
	 * value of 100 gives 90.
	 */
	@Override
	public void hadnleEvent(Object sender, TaskProgressedEventArgs e) {
		if(parentTaskProgressEventHandler == null || e == null) {
			return;
		}
		int value, max, min;
		value = e.getValue();
		max = e.getMaximum();
		min = e.getMinimum();
		// Maps the subtask's progress into the parent's [start, end] percentage range.
		int percentage = (int)((((float)value / (max - min)) * taskPercentageRatio + basePercentageRatio) * 100);
		parentTaskProgressEventHandler.hadnleEvent(sender, new TaskProgressedEventArgs(0, 100, percentage, e.getMessage()));
	}
}
