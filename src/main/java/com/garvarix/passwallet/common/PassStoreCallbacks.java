/*
 * Holds the callback type through which a pass load reports its path and DownloadResult status.
 */
package com.garvarix.passwallet.common;

import app.download.DownloadResult;

public abstract class PassStoreCallbacks {

    public PassStoreCallbacks() {
    }

    public interface PassLoadCallback {
        void onLoaded(String path, DownloadResult status);
    }
}
