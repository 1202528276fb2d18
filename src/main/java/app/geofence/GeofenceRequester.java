package app.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import app.download.DownloadResult;

import uk.co.obvetia.ravlib.platform.positioning.geofence.RavGeofenceBroadcastReceiver;

/**
 * Handles adding and removing geofences
 */
public class GeofenceRequester {

    public GeofenceRequester(Context context) {
        this.context = context;
        pendingIntent = null;
        geofencingClient = null;
        requestInProgress = false;
        removeAll = false;
    }

    // Store the context for later use
    public final Context context;
    public PendingIntent pendingIntent;
    public ArrayList<Geofence> fences;
    public GeofencingClient geofencingClient;
    public boolean requestInProgress;
    public boolean removeAll;

    private void onRemoveSuccess(Void result) {
        onRemoveResult();
    }

    private void onAddSuccess(Void result) {
        notifyAddResult(true);
    }

    private void onAddFailure(Exception e) {
        notifyAddResult(false);
    }

    /**
     * Only one add may run at a time; a second call before finishRequest throws
     * UnsupportedOperationException. The list must be an ArrayList. With removeAll set, existing
     * fences are removed first and the add follows in onRemoveResult.
     */
    public void addGeofences(List<Geofence> fences, boolean removeAll) {

        Logger.debug("RavGeoFenceHelper", "GeofenceRequester addGeofences " + fences.size() + " replace all " + removeAll);

        this.fences = (ArrayList<Geofence>) fences;

        if (requestInProgress) {
            throw new UnsupportedOperationException();
        }

        requestInProgress = true;
        this.removeAll = removeAll;

        ensureClient();
        // Runs the request straight away. The bundle is not used.
        onConnected(null);
    }

    @SuppressLint("MissingPermission")
    public final void processRequest() {
        try {
            pendingIntent = getPendingIntent();
            if (removeAll) {
                Logger.debug("RavGeoFenceHelper", "GeofenceRequester asking to remove all");
                // A failed removal is reported as a failed add, so the manager still gets a
                // result.
                geofencingClient.removeGeofences(pendingIntent)
                        .addOnSuccessListener(this::onRemoveSuccess)
                        .addOnFailureListener(this::onAddFailure);
            } else {
                // An empty list is reported as a successful add with no ids, without calling Play
                // Services.
                if (fences.size() > 0) {
                    Logger.debug("RavGeoFenceHelper", "GeofenceRequester asking to add " + fences.size());

                    geofencingClient.addGeofences(buildRequest(), pendingIntent)
                            .addOnSuccessListener(this::onAddSuccess)
                            .addOnFailureListener(this::onAddFailure);

                } else {
                    Logger.debug("RavGeoFenceHelper", "GeofenceRequester add none complete ");
                    GeofenceManager.getInstance().onGeofencesAdded(new String[]{}, null);
                    finishRequest();
                }
            }
        } catch (Exception e) {
            // Any exception from building or sending the request is reported as a failed add, so
            // the request still finishes.
            e.printStackTrace();
            notifyAddResult(false);
        }
    }

    /*
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current list
     * of geofences.
     *
     * @return A PendingIntent for the broadcast receiver that handles geofence transitions.
     */
    public final PendingIntent getPendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent(context, RavGeofenceBroadcastReceiver.class);
            // The same context, receiver and request code 0 yield the same PendingIntent, which
            // removeGeofences relies on to clear earlier fences. It is mutable so location
            // services can fill in the transition details.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
    }

    /*
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    public final GeofencingRequest buildRequest() {
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(fences);
        // Return a GeofencingRequest.
        return builder.build();
    }

    public final GeofencingClient getClient() {
        if (geofencingClient == null) {
            geofencingClient =
                    LocationServices.getGeofencingClient(context);
        }
        return geofencingClient;
    }

    /**
     * Reports every requested id, including the bounding id that onGeofencesAdded strips.
     */
    public void notifyAddResult(boolean success) {
        List<String> current = new ArrayList<>();
        for (Geofence fence : fences) {
            current.add(fence.getRequestId());
        }

        if (success) {
            Logger.debug("RavGeoFenceHelper", "GeofenceRequester add success" + current.toString());
            GeofenceManager.getInstance().onGeofencesAdded(current.toArray(new String[0]), null);
        } else {
            Logger.error("RavGeoFenceHelper", "GeofenceRequester add failure " + current.toString());
            GeofenceManager.getInstance().onGeofencesAdded(current.toArray(new String[0]), new DownloadResult(2, 0));
        }
        // Runs after onGeofencesAdded has cleared the manager's requestActive, so a queued request
        // can start here.
        finishRequest();
    }

    public void onConnected(Bundle bundle) {
        Logger.debug("RavGeoFenceHelper", "GeofenceRequester connected");
        processRequest();
    }

    /*
     * Called when all geofences have been removed; continues with the pending add.
     */
    public void onRemoveResult() {
        Logger.debug("RavGeoFenceHelper", "GeofenceRequester - onRemoveGeofencesByRequestIdsResult");
        // Cleared before processRequest so the second pass adds instead of removing again.
        removeAll = false;
        processRequest();
    }

    /*
     * Makes sure the geofencing client has been created.
     */
    public final void ensureClient() {
        getClient();
    }

    public final void finishRequest() {
        // Cleared before startQueued, since a queued request reaches addGeofences, which throws
        // while this is set.
        requestInProgress = false;
        GeofenceManager.getInstance().startQueued();
    }
}
