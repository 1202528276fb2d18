/*
 * Three protection options; the order of constants fixes their ordinal values.
 */
package com.evtarix.net;

public enum ProtectionLevel {
	encryptAndSign,
	none,
	sign
}
