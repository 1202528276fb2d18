package uk.co.obvetia.ravlib.platform.positioning.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.geofence.GeofenceManager;

/**
 * Receives the geofence transitions from Location Services, and the boot, after which
 * the fences have to be added again.
 */
public class RavGeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GeofenceManager.getInstance().onBoot();
        } else {
            ReceiveTransitionsIntentService.onTransitionIntent(intent);
        }
    }
}
