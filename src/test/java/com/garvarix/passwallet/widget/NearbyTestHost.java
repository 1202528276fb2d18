/*
 * Shared static helpers for the nearby tests, which keep no state of their own. start prepares
 * permissions and the location provider, passJson and location build the pass JSON, importPass
 * packs it and waits for the import, and fix makes LocationManager fixes. startNearestPassService
 * must run before deliverStarts, which continues its start ids. settle and await pump the main
 * looper while the app's background work finishes, and reset clears the app's statics after each
 * test. The remaining methods read alarms and notifications back from the shadow managers.
 */
package com.garvarix.passwallet.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CompoundButton;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.notification.local.PassBeaconNotification;
import com.garvarix.passwallet.notification.local.PassNearestNotification;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.ui.settings.SettingsActivity;

import com.google.android.gms.location.GeofencingClient;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.geofence.GeofenceManager;
import beacon.BeaconTracker;
import app.widget.GeofenceUpdater;
import app.widget.WidgetManager;
import features.AppFeatures;

/** Starts the pass core for the nearby tests, builds passes with places, beacons and dates, runs the services as Android does. */
final class NearbyTestHost {

    /**
     * The pass place; the tests offset fixes and other places from these coordinates.
     */
    static final double LAT = 51.5007;
    static final double LNG = -0.1246;

    private NearbyTestHost() {
    }

    /** Clears what the app keeps in statics beside its singletons, so the next test's app starts them afresh. */
    static void reset() {
        // These are private statics, so they are set through reflection back to their initial
        // values.
        ReflectionHelpers.setStaticField(NearestPassService.class, "notifier", null);
        ReflectionHelpers.setStaticField(NearestPassService.class, "currentPass", null);
        ReflectionHelpers.setStaticField(NearestPassService.class, "displayedPass", null);
        ReflectionHelpers.setStaticField(NearestPassService.class, "widgetEnabled", false);
        ReflectionHelpers.setStaticField(NearestPassService.class, "notificationEnabled", false);
        ReflectionHelpers.setStaticField(NearestPassService.class, "initialized", false);
        ReflectionHelpers.setStaticField(NearestPassService.class, "serviceStarted", false);
        ReflectionHelpers.setStaticField(PassNearestNotification.class, "instance", null);
        ReflectionHelpers.setStaticField(PassBeaconNotification.class, "instance", null);
        ReflectionHelpers.setStaticField(WidgetManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceUpdater.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceUpdater.class, "startedOnBoot", false);
        // GeofenceManager exposes its instance as a field, so it is cleared directly.
        GeofenceManager.instance = null;
        ReflectionHelpers.setStaticField(BeaconManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconTracker.class, "started", false);
        // Drops every geofence registered in the static map, so the next getRegisteredGeofences
        // starts empty.
        ReflectionHelpers.<Map<?, ?>>getStaticField(GeofencingClient.class, "fences").clear();
        // Restores the flag to off for tests that never set it.
        AppFeatures.setPlayServicesAvailable(false);
    }

    static PassWalletManager start(Application app) {
        PassTestHost.await(() -> PassbookController.getInstance().areAllStoresVerified());
        PassWalletManager sdk = PassWalletManager.getInstance();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Fixes from fix use the network provider, which must be enabled for simulated locations
        // to reach listeners.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return sdk;
    }

    /** A pass.json of the given style; extra is more top-level keys, each starting with a comma. */
    static String passJson(String serial, String style, String name, String extra) {
        // serial, name and style are inserted unescaped, so they must not contain a quote or a
        // backslash. extra is appended just before the closing brace.
        return "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.nearby\",\"serialNumber\":\"" + serial + "\","
                + "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"" + name + "\",\"description\":\"" + name + "\","
                + "\"backgroundColor\":\"rgb(20, 60, 120)\",\"foregroundColor\":\"rgb(255, 255, 255)\",\"labelColor\":\"rgb(200, 200, 200)\","
                + "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"MSG-" + serial + "\",\"messageEncoding\":\"iso-8859-1\"},"
                + "\"" + style + "\":{" + ("boardingPass".equals(style) ? "\"transitType\":\"PKTransitTypeAir\"," : "")
                + "\"primaryFields\":[{\"key\":\"name\",\"label\":\"NAME\",\"value\":\"" + name + "\"}]}" + extra + "}";
    }

    static String location(double lat, double lng, String text) {
        // The doubles go through Java string concatenation, so 51.5007 becomes 51.5007 and 51.5012
        // stays in plain decimal form.
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"relevantText\":\"" + text + "\"}";
    }

    static SdkPass importPass(Application app, PassWalletManager sdk, String serial, String json) throws Exception {
        // The pkpass is written to an inbox folder under the cache directory and named after the
        // serial.
        File file = PassTestHost.pkpass(new File(app.getCacheDir(), "inbox"), serial + ".pkpass", json, false);
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(file.getAbsolutePath(), recorder);
        PassTestHost.await(recorder::isDone);
        // A finished import without a pass fails the test with the recorder's error.
        if (recorder.pass == null) {
            throw new AssertionError("import failed: " + recorder.error);
        }
        return recorder.pass;
    }

    static Location fix(double lat, double lng) {
        // The network provider matches the one enabled in start; the fix carries an accuracy of 10
        // m and the current time.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The service Android starts for the intent the app sent with startForegroundService. */
    static ServiceController<NearestPassService> startNearestPassService(Application app) {
        // Pops the next started-service intent, so deliverStarts later sees only the starts queued
        // after it; this first start gets id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<NearestPassService> controller = Robolectric.buildService(NearestPassService.class, intent);
        controller.create().startCommand(0, 1);
        settle();
        return controller;
    }

    /** Hands the running service every intent the app started it with since. */
    static void deliverStarts(Application app, ServiceController<NearestPassService> service) {
        Intent intent;
        // Start ids continue from 2 because startNearestPassService used 1; each queued intent
        // gets the next id.
        int startId = 2;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, startId++);
        }
        settle();
    }

    /** Lets the main looper and the app's background tasks run for a while. */
    static void settle() {
        // Forty rounds of idling the main looper and sleeping 15 ms give the app about 600 ms to
        // finish background work; the final idle runs what was posted during the last sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure rather than cutting the settle short
                // unnoticed.
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, the main looper running, until the app has done what done checks; fails after 90 s. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90000;
        // The condition is checked before each settle, so a condition that already holds returns
        // at once without pumping the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
        }
    }

    /** Turns "Nearest pass" on as the user does: its box on the settings screen. */
    static void switchOnNearestPass() {
        // setup runs the activity through create, start and resume, so its views exist.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        CompoundButton box = settings.get().findViewById(R.id.settings_show_nearest_pass);
        // A click toggles the box, so this switches the setting on only when the box starts
        // unchecked.
        box.performClick();
        // Ends the activity's lifecycle before the test goes on.
        settings.pause().stop().destroy();
        settle();
    }

    /** The alarm the app set to update its pass reminders (NOTIFICATION_UPDATE), or null. */
    static ShadowAlarmManager.ScheduledAlarm reminderAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent and returns
            // the first match.
            if ("com.garvarix.passwallet.NOTIFICATION_UPDATE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    static Notification notification(Application app, int id) {
        // null when no notification with that id is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The titles of all notifications showing now. */
    static List<String> titles(Application app) {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(title(notification));
        }
        return titles;
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
