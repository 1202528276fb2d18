/*
 * An import listener that also receives preview events; the preview is passed as an untyped Object
 * together with the pass it belongs to.
 */
package com.garvarix.passwallet.sdk.listeners;

import com.garvarix.passwallet.sdk.SdkPass;

public interface ImportPreviewListener extends PassWalletImportListener {

    enum Event {
        PassFrontRendered
    }

    void onPreviewEvent(Event event, SdkPass pass, Object preview);
}
