package com.garvarix.passwallet;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.sdk.PassWalletManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric starts a new PassWalletApplication for each test, but the app's singletons are static and
 * outlive it. This rule drops them after each test, so the next test's application starts the app from
 * scratch on its own fresh data folder, as a newly installed app does.
 */
public class AppReset extends ExternalResource {
    // Lets the finished test's app run out what it has started (main-looper tasks, Rx io, AsyncTask), so
    // that none of it reaches the next test's app after the reset
    private static void awaitBackgroundWork() {
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // The loop stops once the main looper is idle and no Rx io or AsyncTask thread is
        // RUNNABLE, or after 5 s. Running out of time raises no error.
        long end = System.currentTimeMillis() + 5000;
        do {
            main.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end && (!main.isIdle() || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getState() == Thread.State.RUNNABLE
                        && (t.getName().startsWith("RxCachedThreadScheduler") || t.getName().startsWith("AsyncTask")))));
    }

    /**
     * The classes are named as strings and loaded with Class.forName. For each one, reset clears
     * only the static fields that hold that class or a sub- or supertype of it.
     */
    private static final String[] SINGLETONS = {
            "com.garvarix.passwallet.common.PassbookController",
            "com.garvarix.passwallet.common.Settings",
            "com.garvarix.passwallet.sdk.PassWalletManager",
            "com.garvarix.passwallet.sdk.AltSettings",
            "com.garvarix.passwallet.encrypt.EncryptionManager",
            "com.garvarix.passwallet.data.db.AppDatabase",
            "com.garvarix.passwallet.data.pass.AssociatedAppsFinder",
            "com.garvarix.passwallet.data.gmail.GmailManager",
            "com.garvarix.passwallet.notification.local.PassBeaconNotification",
            "com.garvarix.passwallet.notification.local.PassNearestNotification",
            "com.garvarix.passwallet.widget.lock.LockWidgetProvider",
            "app.drive.DropboxSource",
            "app.drive.GoogleDriveSync",
            "app.geofence.GeofenceManager",
            "app.cache.ObservableState",
            "app.crypto.EncryptionEngine",
            "app.autoimport.AutoImportEngine",
            "app.push.PassPushManager",
            "app.sync.SyncEngine",
            "app.widget.GeofenceUpdater",
            "app.widget.WidgetManager",
            "http.RequestQueue",
    };

    @Override
    protected void after() {
        // the finished app's background work may start the engine again: reset until it stays down
        for (int i = 0; i < 10; i++) {
            awaitBackgroundWork();
            reset();
            try {
                // Gives work started by the finished app time to bring a singleton back before the
                // check below.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // After 10 rounds the rule returns quietly even if a singleton is still set.
            if (PassWalletManager.sInstance == null && PassbookController.instance == null) {
                return;
            }
        }
    }

    private static void reset() {
        try {
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // For example, a static PassbookController field in PassbookController is
                    // cleared, while a static String or a final constant is kept.
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && (field.getType().isAssignableFrom(type) || type.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // The type rule above misses these fields, so they are cleared by name. getField finds
            // only public fields.
            Class.forName("com.garvarix.passwallet.sdk.PassWalletSdk2").getField("config").set(null, null);
            Class.forName("app.canvas.PassHelper").getField("baseDir").set(null, null);
            Class.forName("app.canvas.PassHelper").getField("primaryPath").set(null, null);
            Class.forName("app.canvas.PassHelper").getField("secondaryPath").set(null, null);
            // the controller's handlers: the last app's sync and import engines
            Class.forName("app.canvas.PassHelper").getField("passListenerA").set(null, null);
            Class.forName("app.canvas.PassHelper").getField("passListenerB").set(null, null);
            Class.forName("com.garvarix.passwallet.common.PassbookController").getField("passStores").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
