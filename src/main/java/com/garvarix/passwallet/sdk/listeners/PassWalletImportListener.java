package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;

/**
 * Listener to notify user of pass add/update events
 */
public interface PassWalletImportListener {
    /**
     * Called when a pass is add or updated
     * @param pass
     * @param loadType
     */
    void onPassLoaded(SdkPass pass, PassLoadType loadType);
    
    /**
     * Called if there is an error adding or updating a pass
     * @param result
     */
    void onError(ImportResult result);
    
    /**
     * Provide notification of import progress, as a percentage
     * 
     * @param percentage
     */
    void onProgress(int percentage);

}
