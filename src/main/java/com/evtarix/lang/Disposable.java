/*
 * Contract for objects that release resources on demand and report a cleanup error.
 */
package com.evtarix.lang;

public interface Disposable {
	void dispose();
	Throwable getDisposeError();
}
