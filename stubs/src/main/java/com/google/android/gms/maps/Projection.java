// Stand-in for Google Play services maps' Projection: the region the camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) { this.visibleRegion = visibleRegion; }

    public VisibleRegion getVisibleRegion() { return visibleRegion; }
}
