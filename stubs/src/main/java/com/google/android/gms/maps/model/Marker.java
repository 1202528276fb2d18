// Stand-in for Google Play services maps' Marker (a pin on the map; none is drawn here).
package com.google.android.gms.maps.model;

public final class Marker {
}
