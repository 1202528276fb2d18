/*
 * Callback that receives an event's sender and its EventArgs payload.
 */
package com.evtarix.lang;

public interface EventHandler<T extends EventArgs> {
	void hadnleEvent(Object sender, T e);
}
