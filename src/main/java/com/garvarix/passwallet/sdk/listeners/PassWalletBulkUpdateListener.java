package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.SdkPass;

/**
 * Listener interface to report progress of a bulk pass update.
 */
public interface PassWalletBulkUpdateListener extends PassWalletListener {
	/**
	 * Detail of the progress for the specified pass
	 * @param action
	 * @param pass
	 */
	public void onProgressDetail(String action, SdkPass pass);
	
	/**
	 * Progress of the update as counts
	 * @param totalCount
	 * @param currentCount
	 */
	public void onProgressUpdate(int totalCount, int currentCount);
	
	/**
	 * Called once all passes have been processed
	 */
	public void onUpdateComplete();
}
