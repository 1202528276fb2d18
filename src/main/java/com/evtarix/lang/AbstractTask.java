/*
 * Base for tasks that report progress and completion through one optional handler per event, with
 * the task itself passed as sender. Subclasses record failures in lastError and call the on
 * methods. With no handler set, raising an event does nothing.
 */
package com.evtarix.lang;

public abstract class AbstractTask {
	protected EventHandler<TaskCompletedEventArgs> taskCompleted;
	protected EventHandler<TaskProgressedEventArgs> taskProgressed;
	protected Throwable lastError;
	
	public boolean hasError(){
		return this.lastError != null;
	}
	public Throwable getLastError(){
		return this.lastError;
	}
	
	public void setTaskCompletedEventhandler(EventHandler<TaskCompletedEventArgs> taskCompleted){
		this.taskCompleted = taskCompleted;
	}
	public void setTaskProgressedEventhandler(EventHandler<TaskProgressedEventArgs> taskProgressed){
		this.taskProgressed = taskProgressed;
	}
	
	protected void onTaskCompleted(TaskCompletedEventArgs e) {
		if (this.taskCompleted != null) {
			this.taskCompleted.hadnleEvent(this, e);
		}
	}
	protected void onTaskProgressed(TaskProgressedEventArgs e) {
		if (this.taskProgressed != null) {
			this.taskProgressed.hadnleEvent(this, e);
		}
	}
}
