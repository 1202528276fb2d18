package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;

/**
 * Listener to register with manager to receive event notifications
 */
public interface PassWalletStoreListener extends PassWalletListener {

    /**
     * Called when the store state changes (ie transitions from 
     * loading to ready)
     * @param state
     */
    void onStoreStateChanged(StoreState state);
    
    /**
     * Called during store updates (ie when passes are added, deleted etc)
     * @param pass
     * @param passState
     */
    void onPassChanged(SdkPass pass, PassState passState);
}
