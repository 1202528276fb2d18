/*
 * Empty base type for payloads passed to EventHandler callbacks.
 */
package com.evtarix.lang;

public class EventArgs {
}
