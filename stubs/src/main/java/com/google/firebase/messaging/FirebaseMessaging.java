// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out a registration token made on
// this device (no FCM server), kept until deleteToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return new Task<>(token, null);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null, null);
    }
}
