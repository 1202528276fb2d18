// Stand-in for Google Play services Location (com.google.android.gms.location.GeofencingEvent): reads
// the transition that the GeofencingClient stand-in put into the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int transition, List<Geofence> triggering) {
        this.transition = transition;
        this.triggering = triggering;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(GeofencingClient.EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> fences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(GeofencingClient.EXTRA_GEOFENCE_LIST);
        if (ids != null) {
            for (String id : ids) {
                fences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1), fences);
    }

    /**
     * Always false in this stub, so no event reports an error; Play services reads an error code
     * carried in the intent.
     */
    public boolean hasError() {
        return false;
    }

    public int getErrorCode() {
        return -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
