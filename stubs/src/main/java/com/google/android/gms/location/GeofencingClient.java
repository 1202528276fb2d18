// Stand-in for Google Play services Location (com.google.android.gms.location.GeofencingClient).
// Play services keeps the fences and fires their PendingIntent on a transition; here the fences are
// recorded, and a test or run reports a transition with deliverTransition (the device's part).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GeofencingClient {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

    private static final LinkedHashMap<String, Geofence> fences = new LinkedHashMap<>();
    private static PendingIntent callback;

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (fences) {
            for (Geofence fence : request.getGeofences()) {
                fences.put(fence.getRequestId(), fence);
            }
            callback = pendingIntent;
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (fences) {
            if (pendingIntent.equals(callback)) {
                fences.clear();
                callback = null;
            }
        }
        return new Task<>(null, null);
    }

    /** The fences now registered, in the order they were added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (fences) {
            return new ArrayList<>(fences.values());
        }
    }

    /** Reports that the device crossed the given registered fences. */
    public static void deliverTransition(Context context, int transition, String... requestIds) throws PendingIntent.CanceledException {
        PendingIntent target;
        ArrayList<String> ids = new ArrayList<>();
        synchronized (fences) {
            target = callback;
            for (String id : requestIds) {
                if (fences.containsKey(id)) {
                    ids.add(id);
                }
            }
        }
        if (target == null || ids.isEmpty()) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_TRANSITION, transition);
        fillIn.putExtra(EXTRA_GEOFENCE_LIST, ids.toArray(new String[0]));
        target.send(context, 0, fillIn);
    }
}
