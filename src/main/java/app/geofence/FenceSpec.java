/*
 * Holds one circular geofence (id, centre, radius, expiry and transition mask) as immutable public
 * fields and builds a Play Services Geofence from it on demand. GeofenceManager sorts, clips and
 * measures these specs and hands the built Geofence objects to GeofenceRequester.
 */
package app.geofence;

import com.google.android.gms.location.Geofence;

import logging.Logger;

public class FenceSpec {

    public final double latitude;
    public final double longitude;
    public final float radius;
    public final String id;
    public final int transitionTypes;
    public final long expirationMillis;

    public FenceSpec(String id, double lat, double lng, float radius, long expirationMillis, int transitionTypes) {
        this.id = id;
        this.latitude = lat;
        this.longitude = lng;
        this.radius = radius;
        this.expirationMillis = expirationMillis;
        this.transitionTypes = transitionTypes;
    }

    public long getExpiration() {
        return expirationMillis;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Returns null instead of throwing when the builder rejects the values with
     * IllegalArgumentException. doAddGeofences skips null results, so an invalid spec is only
     * logged and is not registered.
     */
    public Geofence toGeofence() {
        Geofence fence = null;
        try {
            fence = new Geofence.Builder()
                    .setRequestId(getId())
                    .setTransitionTypes(transitionTypes)
                    .setCircularRegion(getLatitude(), getLongitude(), getRadius())
                    .setExpirationDuration(expirationMillis)
                    .build();
        } catch (IllegalArgumentException e) {
            Logger.debug("RavGeofence", e.toString());
        }
        return fence;
    }
}
