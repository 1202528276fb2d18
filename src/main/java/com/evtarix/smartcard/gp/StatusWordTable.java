/*
 * Maps a status word to a readable text of the form "XXXX: description". Listed codes get a fixed
 * text, and any other code gets a generic one.
 */
package com.evtarix.smartcard.gp;

// Texts for ISO 7816-4 / GlobalPlatform status words.
public class StatusWordTable {
	public static String MessageForSW(int sw) {
		switch (sw) {
		case 0x9000: return "9000: Success";
		case 0x6283: return "6283: Selected file or application blocked";
		case 0x6300: return "6300: Authentication failed";
		case 0x6581: return "6581: Memory failure";
		case 0x6700: return "6700: Wrong length";
		case 0x6881: return "6881: Logical channel not supported";
		case 0x6882: return "6882: Secure messaging not supported";
		case 0x6982: return "6982: Security status not satisfied";
		case 0x6983: return "6983: Authentication method blocked";
		case 0x6984: return "6984: Referenced data invalidated";
		case 0x6985: return "6985: Conditions of use not satisfied";
		case 0x6986: return "6986: Command not allowed";
		case 0x6999: return "6999: Applet selection failed";
		case 0x6A80: return "6A80: Wrong data";
		case 0x6A81: return "6A81: Function not supported";
		case 0x6A82: return "6A82: File or application not found";
		case 0x6A84: return "6A84: Not enough memory space";
		case 0x6A86: return "6A86: Incorrect P1 P2";
		case 0x6A88: return "6A88: Referenced data not found";
		case 0x6B00: return "6B00: Wrong parameters P1 P2";
		case 0x6D00: return "6D00: Instruction not supported";
		case 0x6E00: return "6E00: Class not supported";
		case 0x6F00: return "6F00: No precise diagnosis";
		// Unlisted codes are shown as four uppercase hex digits, so 0x6A83 gives "6A83: Unknown
		// status word".
		default: return String.format("%04X: Unknown status word", sw);
		}
	}
}
