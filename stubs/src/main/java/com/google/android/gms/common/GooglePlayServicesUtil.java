// Stand-in for Google Play services Base (com.google.android.gms.common.GooglePlayServicesUtil): the
// stand-ins in stubs/ play the Play services app, so it is reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS; the real call checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
