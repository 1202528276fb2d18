package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.datatype.Event;

/**
 * Listener interface to call back to the client for events 
 */
public interface PassWalletEventListener extends PassWalletListener {
	/**
	 * The event may carry a null extra, because the single-argument Event constructor sets it to
	 * null.
	 */
	public void passWalletEvent(Event event);
}
