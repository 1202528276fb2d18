/*
 * Forwards each received intent to PassWalletSdkService by copying it, pointing the copy at the
 * service class and starting the service; the action is not checked here, so the copy carries
 * whatever action arrived.
 */
package com.garvarix.passwallet.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.sdk.PassWalletSdkService;

import logging.Logger;

/**
 * Forwards received intents to the SDK service.
 */
public class TimezoneChangedReceiver extends BroadcastReceiver
{

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("Sdk TimezoneChangeReceiver", "Received intent " + intent + " so calling service...");
        Intent i = new Intent(intent);
        i.setClass(context, PassWalletSdkService.class);
        context.startService(i);
    }
}
