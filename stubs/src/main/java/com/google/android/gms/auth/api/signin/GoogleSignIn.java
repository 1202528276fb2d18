// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn). Signing in is the
// result intent of the sign-in screen carrying the account name (AccountManager.KEY_ACCOUNT_NAME); the
// account then stays signed in on this device until GoogleSignInClient.signOut().
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String KEY_ACCOUNT = "account";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new Task<>(null, new Exception("Sign-in cancelled"));
        }
        prefs(ActivityThread.currentApplication()).edit().putString(KEY_ACCOUNT, email).commit();
        return new Task<>(new GoogleSignInAccount(email), null);
    }
}
