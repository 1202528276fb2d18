// Stand-in for Google Play services maps' CameraUpdate: a move to a target and zoom, or to fit bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply(CameraPosition from, float maxZoom) {
        if (bounds != null) {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    Math.abs(bounds.northeast.longitude - bounds.southwest.longitude));
            // Zoom comes from the span alone, while the real map fits the bounds to the view's
            // pixel size and padding.
            float z = span <= 0 ? maxZoom : (float) (Math.log(360.0 / span) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), Math.min(z, maxZoom));
        }
        return new CameraPosition(target, Math.min(zoom, maxZoom));
    }
}
