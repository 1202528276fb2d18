/*
 * Relays one broadcast action to PassWalletSdkService: onReceive copies the intent, points the
 * copy at the service class and starts the service with it, keeping the action and extras. Intents
 * with any other action are ignored.
 */
package com.garvarix.passwallet.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.sdk.PassWalletSdkService;

import logging.Logger;

/**
 * Forwards pass broadcast intents to the SDK service.
 */
public class PassBroadcastReceiver extends BroadcastReceiver
{
    public PassBroadcastReceiver()
    {
        super();
    }
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("PassBroadcastReceiver Sdk", "Received intent " + intent + " so calling service...");
        if (intent.getAction().compareTo("com.garvarix.passwallet.sdk.PASSWALLET_BROADCAST_PASSES") == 0) {
            // The caller's intent is left untouched, and setClass makes the copy explicit.
            Intent i = new Intent(intent);
            i.setClass(context, PassWalletSdkService.class);
            context.startService(i);
        }
    }
    
}
