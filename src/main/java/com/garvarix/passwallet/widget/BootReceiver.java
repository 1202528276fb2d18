/*
 * Reacts to any broadcast it receives by setting up the pass notification channel, refreshing the
 * nearest-pass notification setting, passing the boot to the geofence updater, then updating all
 * particular-pass widgets.
 */
package com.garvarix.passwallet.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.notification.local.PassNotificationBase;
import com.garvarix.passwallet.widget.particular.ParticularPassWidget;

import app.widget.GeofenceUpdater;

/**
 * Called when the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The intent is never inspected, so every broadcast runs all four steps.
        PassNotificationBase.Companion.createNotificationChannel();

        NearestPassService.refreshNotificationSetting(context);

        GeofenceUpdater.onBoot(context);

        ParticularPassWidget.Companion.updateAll(context);
    }
}
