/*
 * A two-argument function type that returns a result.
 */
package com.evtarix.lang;

public interface Func$With2Args<A, B, R> {
	R eval(A arg1, B arg2);
}
