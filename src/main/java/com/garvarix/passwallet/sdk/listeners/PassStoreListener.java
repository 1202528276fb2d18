/*
 * Reports, for a store identified by an int id, changes to the store's state and to each pass's
 * state. onQueueEmpty has an empty default body, so an implementation only has to provide the two
 * state methods.
 */
package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;

public interface PassStoreListener extends PassWalletListener {

    void onStoreStateChanged(int storeId, StoreState state);

    void onPassStateChanged(int storeId, SdkPass pass, PassState passState);

    default void onQueueEmpty(int storeId) {
    }
}
