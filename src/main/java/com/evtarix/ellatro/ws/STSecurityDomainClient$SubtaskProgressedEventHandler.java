/*
 * Converts progress that a subtask reports on its own scale into a 0–100 percentage of the parent
 * task. It forwards that percentage to the parent's handler with the same sender and message. The
 * constructor fixes the parent range once, and each hadnleEvent call only rescales and passes the
 * value on.
 */
package com.evtarix.ellatro.ws;

import com.evtarix.lang.EventHandler;
import com.evtarix.lang.TaskProgressedEventArgs;

// Maps a subtask's progress onto a percentage range of the parent task's progress.
class STSecurityDomainClient$SubtaskProgressedEventHandler 
						implements EventHandler<TaskProgressedEventArgs> 
{
	private float basePercentageRatio;
	private float taskPercentageRatio;
	private EventHandler<TaskProgressedEventArgs> parentTaskProgressEventHandler;
	final STSecurityDomainClient client;
	
	public STSecurityDomainClient$SubtaskProgressedEventHandler(STSecurityDomainClient client, 
					int basePercentage,
					int endPercentage,
					EventHandler parentTaskProgressEventHandler){
		
		this.client = client;
		this.basePercentageRatio = 0f;
		this.taskPercentageRatio = 1f;
		
		if(basePercentage < 0){
			basePercentage = 0;
		}else if(basePercentage>100){
			basePercentage = 0;
		}
		
		int taskEndPercentage = endPercentage;
		if(taskEndPercentage < basePercentage || taskEndPercentage > 100)
			taskEndPercentage = 100;
		
		this.parentTaskProgressEventHandler = parentTaskProgressEventHandler;
		// With base 20 and end 60 the ratios are 0.2 and 0.4. An end below the base or above 100
		// becomes 100, so base 20 with end 10 gives a span ratio of 0.8.
		this.basePercentageRatio = 1f * basePercentage / 100f;
		this.taskPercentageRatio = (taskEndPercentage - basePercentage ) / 100f;
	}
	
	@Override
	public void hadnleEvent(Object sender, TaskProgressedEventArgs e) {
		
		if(this.parentTaskProgressEventHandler == null || e == null)
			return;
		
		// With the ratios above, a subtask value of 50 on a 0–100 scale gives (50/100 × 0.4 + 0.2)
		// × 100 = 40, and the int cast truncates any fraction.
		int percentage = (int) ((1f * e.getValue() / 
				(e.getMaximum() - e.getMinimum()) * this.taskPercentageRatio + 
				this.basePercentageRatio) * 100);
		
		this.parentTaskProgressEventHandler.hadnleEvent(sender, new TaskProgressedEventArgs(0,100, percentage, e.getMessage()));
	}
}
