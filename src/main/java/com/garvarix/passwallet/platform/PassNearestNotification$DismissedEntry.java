/*
 * Serializable record pairing an int pass hash with the time it was dismissed, both fixed at
 * construction and read through final getters.
 */
package com.garvarix.passwallet.platform;

import java.io.Serializable;

public class PassNearestNotification$DismissedEntry implements Serializable {
	/**
	 * Changing this value makes previously serialized entries unreadable.
	 */
	private static final long serialVersionUID = -3927685080382524316L;
	
	private int mPassHash;
	private long mDismissedTime;

	public PassNearestNotification$DismissedEntry(int nPassHash, long dismissedTime) {
		mPassHash = nPassHash;
		mDismissedTime = dismissedTime;
	}

	public final int getPassHash() { return mPassHash; }
	public final long getDismissedTime() { return mDismissedTime; }
}
