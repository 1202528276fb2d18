// Stand-in for Google Play services Auth (com.google.android.gms.auth.GooglePlayServicesAvailabilityException),
// which GoogleAccountCredential (google-api-client-android) catches.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Carries a status code alongside the recovery intent held by its parent.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
