/*
 * A one-argument function type that returns a result.
 */
package com.evtarix.lang;

public interface Func$With1Arg<A, R> {
	R eval(A arg1);
}
