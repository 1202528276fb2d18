/*
 * Padding method numbers, the same values ByteString.pad accepts.
 */
package com.evtarix.smartcard.gp;

abstract public class Crypto 
{
	public final static int ISO9797_METHOD_1 = 1;
	public final static int ISO9797_METHOD_2 = 2;
}
