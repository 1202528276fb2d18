/*
 * Delivery turns each intent into a GeofencingEvent and drops it if there is no event or the event
 * has an error. It then passes the transition type and the request ids of the triggering fences to
 * GeofenceManager.onTransition. The waiting list is the only shared state and is guarded by its
 * own lock. signalReady delivers whatever is held without checking transitionPending again.
 */
package uk.co.obvetia.ravlib.platform.positioning.geofence;

import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import app.geofence.GeofenceManager;
import logging.Logger;

/**
 * Hands geofence transitions to the GeofenceManager. A transition that comes while the manager
 * is still adding its fences (after boot, or after the bounding fence was crossed) waits until
 * signalReady().
 */
public class ReceiveTransitionsIntentService {

    /**
     * Intents held while transitionPending is true, kept in arrival order.
     */
    private static final ArrayList<Intent> waiting = new ArrayList<>();

    public static void onTransitionIntent(Intent intent) {
        synchronized (waiting) {
            if (GeofenceManager.getInstance().transitionPending) {
                Logger.debug("RavGeoFenceHelper", "ReceiveTransitions - fences not ready, transition waits");
                waiting.add(intent);
                return;
            }
        }
        // Delivered outside the lock, so onTransition runs without holding waiting.
        deliver(intent);
    }

    public static void signalReady() {
        ArrayList<Intent> ready;
        synchronized (waiting) {
            // The list is copied and cleared under the lock, then delivered outside it; an intent
            // that arrives meanwhile goes into the emptied list and is not lost.
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Intent intent : ready) {
            deliver(intent);
        }
    }

    private static void deliver(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent can return null for an intent with no geofencing data, and such intents are
        // dropped.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Logger.error("RavGeoFenceHelper", "ReceiveTransitions - geofence error " + event.getErrorCode());
            return;
        }
        List<Geofence> fences = event.getTriggeringGeofences();
        // Request ids follow the order in which the event lists the triggering fences.
        String[] ids = new String[fences.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = fences.get(i).getRequestId();
        }
        GeofenceManager.getInstance().onTransition(event.getGeofenceTransition(), ids);
    }
}
