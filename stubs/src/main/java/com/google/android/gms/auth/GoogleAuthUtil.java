// Stand-in for Google Play services Auth (com.google.android.gms.auth.GoogleAuthUtil), as
// GoogleAccountCredential (google-api-client-android) calls it. The OAuth token is made on the device
// from the account name ("standin-<account>"); the Google server stand-ins in stubs/ key their
// storage by it, so the same account finds the same files from any install.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "standin-";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account");
        }
        return TOKEN_PREFIX + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
