// Stand-in for Google Play services Location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
