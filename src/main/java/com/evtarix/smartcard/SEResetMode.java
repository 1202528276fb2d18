/*
 * Chooses a warm or cold reset for a terminal's reset call.
 */
package com.evtarix.smartcard;

public enum SEResetMode {
    warm,
    cold,
}
