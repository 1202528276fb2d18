/*
 * Exercises the app's nearby features end to end under Robolectric: proximity to a pass's places
 * from LocationManager fixes, the same places registered as geofences, a relevant-date reminder
 * alarm, beacon ranging, and the nearest-pass home and lock-screen widgets. Each test imports a
 * pass that NearbyTestHost builds with places, beacons or a date, and switches the feature on the
 * way the app or the user would. It then feeds in fixes, geofence transitions, an alarm, beacon
 * lists or widget broadcasts, and reads back the notifications and widget views. setUp waits for
 * the pass stores before any import, and tearDown clears the app's static state so the next test
 * starts it afresh.
 */
package com.garvarix.passwallet.widget;

import static com.garvarix.passwallet.widget.NearbyTestHost.LAT;
import static com.garvarix.passwallet.widget.NearbyTestHost.LNG;
import static com.garvarix.passwallet.widget.NearbyTestHost.await;
import static com.garvarix.passwallet.widget.NearbyTestHost.deliverStarts;
import static com.garvarix.passwallet.widget.NearbyTestHost.fix;
import static com.garvarix.passwallet.widget.NearbyTestHost.importPass;
import static com.garvarix.passwallet.widget.NearbyTestHost.location;
import static com.garvarix.passwallet.widget.NearbyTestHost.notification;
import static com.garvarix.passwallet.widget.NearbyTestHost.passJson;
import static com.garvarix.passwallet.widget.NearbyTestHost.reminderAlarm;
import static com.garvarix.passwallet.widget.NearbyTestHost.settle;
import static com.garvarix.passwallet.widget.NearbyTestHost.switchOnNearestPass;
import static com.garvarix.passwallet.widget.NearbyTestHost.title;
import static com.garvarix.passwallet.widget.NearbyTestHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.widget.lock.LockWidgetProvider;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crypto.EncryptionEngine;
import app.widget.GeofenceUpdater;
import beacon.BeaconTracker;
import features.AppFeatures;

/** The nearby jobs, each started the way the app starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyJobsTest {

    @Rule
    public AppReset reset = new AppReset();

    private Application app;
    private PassWalletManager sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // start waits until every pass store is verified, grants fine and coarse location and
        // enables the network provider, so each test can import and send fixes straight away.
        sdk = NearbyTestHost.start(app);
    }

    @After
    public void tearDown() {
        NearbyTestHost.reset();
    }

    @Test
    public void nearAPlaceThePassIsNotifiedFarAwayNotAndADismissalHoldsUntilTheUserLeaves() throws Exception {
        // With the play-services flag off, this test drives proximity through simulated
        // LocationManager fixes; the geofence test below turns the flag on instead.
        AppFeatures.setPlayServicesAvailable(false);
        // maxDistance is 200 m. As a worked case, 0.0005° of latitude is about 55 m, which is
        // inside that radius, while 0.1° is about 11 km, which is far outside it.
        SdkPass pass = importPass(app, sdk, "P1", passJson("P1", "generic", "City Museum",
                ",\"maxDistance\":200,\"locations\":[" + location(LAT, LNG, "Museum entrance") + "]"));
        LocationManager locations = app.getSystemService(LocationManager.class);
        Settings.getInstance().setShowNearestPass(true);
        // Copies the setting into the service's static notification flag, which
        // NearbyTestHost.reset clears again after the test.
        NearestPassService.setNotificationEnabled(Settings.getInstance().isShowNearestPass());
        // Runs the service from the intent the app started when the setting and flag turned on,
        // with start id 1.
        ServiceController<NearestPassService> service = NearbyTestHost.startNearestPassService(app);

        shadowOf(locations).simulateLocation(fix(LAT + 0.0005, LNG));
        settle();
        // The nearest-pass notification is looked up under id 1000; the first fix, about 55 m
        // north, puts it there with the place's text.
        Notification shown = notification(app, 1000);
        assertEquals(pass.getDisplayName(), title(shown));
        assertEquals("Museum entrance", shown.extras.getString(Notification.EXTRA_TEXT));

        // deleteIntent is what the system fires when the user swipes a notification away, so
        // sending it stands in for a dismissal.
        shown.deleteIntent.send();
        settle();
        // Hands the service any starts the dismissal queued, so it has processed the dismissal
        // before the checks below.
        deliverStarts(app, service);
        assertFalse(titles(app).contains(pass.getDisplayName()));

        // Still about 55 m away, so the dismissal holds and the pass stays hidden.
        sendUpdate(service, LAT + 0.0005, LNG);
        assertFalse(titles(app).contains(pass.getDisplayName()));

        // About 11 km north, beyond 200 m, so there is nothing to show; this fix also counts as
        // having left the place.
        sendUpdate(service, LAT + 0.1, LNG);
        assertFalse(titles(app).contains(pass.getDisplayName()));

        // Back near, about 35 m east at this latitude. Because the user left in between, the
        // dismissal no longer holds and the pass shows again.
        sendUpdate(service, LAT, LNG + 0.0005);
        assertTrue(titles(app).contains(pass.getDisplayName()));
    }

    @Test
    public void passLocationsBecomeGeofencesWhoseEntryShowsAndExitClearsTheNotification() throws Exception {
        AppFeatures.setPlayServicesAvailable(true);
        SdkPass pass = importPass(app, sdk, "G1", passJson("G1", "storeCard", "Coffee House",
                ",\"locations\":[" + location(LAT, LNG, "Coffee on the corner") + "," + location(LAT + 0.01, LNG, "Coffee at the station") + "]"));
        // initialise registers a geofence for each location of the imported pass.
        GeofenceUpdater.getInstance().initialise();
        Settings.getInstance().setShowNearestPass(true);
        NearestPassService.setNotificationEnabled(Settings.getInstance().isShowNearestPass());
        settle();

        List<String> ids = new ArrayList<>();
        for (Geofence fence : GeofencingClient.getRegisteredGeofences()) {
            ids.add(fence.getRequestId());
        }
        Collections.sort(ids);
        // Each request id is the pass's type code, a dash and the location's index in the pass's
        // locations array. Sorting makes the check independent of registration order, so G1's two
        // places give "-0" and "-1".
        assertEquals(List.of(pass.getTypeCode() + "-0", pass.getTypeCode() + "-1"), ids);

        // Entering fence 1 must show the second location's relevant text, not the first one's.
        GeofencingClient.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, pass.getTypeCode() + "-1");
        settle();
        Notification shown = notification(app, 1000);
        assertEquals(pass.getDisplayName(), title(shown));
        assertEquals("Coffee at the station", shown.extras.getString(Notification.EXTRA_TEXT));

        GeofencingClient.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, pass.getTypeCode() + "-1");
        settle();
        assertNull(notification(app, 1000));
    }

    @Test
    public void aPassDueTomorrowGetsItsAlarmAndTheAlarmShowsIt() throws Exception {
        // due is now, truncated to whole seconds, plus 86405 s. remindAt is 86400000 ms earlier,
        // so it falls 4 to 5 s after now, a day before the pass is due.
        long due = (System.currentTimeMillis() / 1000 + 24 * 3600 + 5) * 1000;
        long remindAt = due - 24 * 3600 * 1000;
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(due));
        SdkPass pass = importPass(app, sdk, "T1", passJson("T1", "generic", "Concert", ",\"relevantDate\":\"" + date + "\""));
        switchOnNearestPass();

        // Waits until the app has scheduled its NOTIFICATION_UPDATE alarm after the setting was
        // switched on.
        await(() -> reminderAlarm(app) != null);
        Notification shown = notification(app, 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm(app);
        // The await can outlast those few seconds, so the not-yet-due state is only checked while
        // it still holds. The trigger time may differ from remindAt by up to 60 s.
        if (System.currentTimeMillis() < remindAt) {
            // not due a day ahead yet: nothing shows, and the alarm is set for when it is
            assertNull(shown);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(remindAt, alarm.getTriggerAtMs(), 60000);
        }

        // Sleeps until 1 ms past remindAt, so that when the alarm fires the pass is within a day
        // of its date.
        Thread.sleep(Math.max(0, remindAt - System.currentTimeMillis()) + 1);
        // Fires the alarm's PendingIntent as AlarmManager would at its trigger time.
        alarm.operation.send();
        await(() -> notification(app, 1000) != null);
        assertEquals(pass.getDisplayName(), title(notification(app, 1000)));
    }

    @Test
    public void aPassBeaconInRangeShowsItsNotificationAndAnotherBeaconDoesNot() throws Exception {
        String uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        Settings.getInstance().setIBeacons(true);
        // iBeacons are on in the settings and the device reports Bluetooth LE, so the tracker can
        // start ranging.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SdkPass pass = importPass(app, sdk, "B1", passJson("B1", "storeCard", "Lounge Club",
                ",\"beacons\":[{\"proximityUUID\":\"" + uuid + "\",\"major\":7,\"minor\":9,\"relevantText\":\"Welcome to the lounge\"}]"));
        BeaconTracker.Companion.start();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // The test expects the beacon notification under the pass's type code plus the UUID
        // string's hashCode; the int sum wraps on overflow as Java ints do.
        int id = pass.getTypeCode() + uuid.hashCode();

        // One beacon with the pass's UUID, major 7 and minor 9, which matches the pass entry
        // exactly.
        beacons.reportBeaconsInRange(List.of(new Beacon.Builder().setId1(uuid).setId2("7").setId3("9").build()));
        Notification shown = notification(app, id);
        assertEquals(pass.getDisplayName(), title(shown));
        assertEquals("Welcome to the lounge", shown.extras.getString(Notification.EXTRA_TEXT));

        // Minor 10 does not match the pass's minor 9, so its notification goes away and the
        // manager holds exactly one notification in total.
        beacons.reportBeaconsInRange(List.of(new Beacon.Builder().setId1(uuid).setId2("7").setId3("10").build()));
        assertNull(notification(app, id));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void theNearestPassWidgetShowsTheNearestPass() throws Exception {
        // soon is two hours after now, truncated to whole seconds, so the pass counts as due
        // shortly.
        long soon = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000;
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(soon));
        SdkPass pass = importPass(app, sdk, "W1", passJson("W1", "eventTicket", "Theatre", ",\"relevantDate\":\"" + date + "\""));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(SmallWidgetProvider.class, R.layout.widget_pass);
        // Sends the provider's enabled broadcast, which a host sends when the first widget of that
        // provider is placed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, SmallWidgetProvider.class));
        settle();
        ServiceController<NearestPassService> service = NearbyTestHost.startNearestPassService(app);
        // Delivers the starts the widget queued after the service's first start.
        deliverStarts(app, service);

        ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_main_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Bitmap passImage = (Bitmap) EncryptionEngine.getBitmap(pass.getImagePath()).getNativeBitmap();
        // The widget shows the pass image scaled to at most the screen width. For example, a 1000
        // px wide image on a 720 px wide screen gives 720.
        assertEquals(Math.min(passImage.getWidth(), app.getResources().getDisplayMetrics().widthPixels), shown.getWidth());
        assertTrue(shown.getHeight() > 48);
    }

    @Test
    public void aLockScreenWidgetShowsTheNearestPassAfterAWidgetUpdate() throws Exception {
        long soon = (System.currentTimeMillis() / 1000 + 2 * 3600) * 1000;
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(soon));
        SdkPass pass = importPass(app, sdk, "K1", passJson("K1", "eventTicket", "Opera", ",\"relevantDate\":\"" + date + "\""));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // placing it, the host sends the provider APPWIDGET_ENABLED and APPWIDGET_UPDATE
        int widgetId = shadowOf(widgets).createWidget(LockWidgetProvider.class, R.layout.widget_pass);

        Bitmap passImage = (Bitmap) EncryptionEngine.getBitmap(pass.getImagePath()).getNativeBitmap();
        int width = Math.min(passImage.getWidth(), app.getResources().getDisplayMetrics().widthPixels);
        // The lock widget renders asynchronously, so the test polls until a bitmap of the expected
        // width has replaced whatever the view showed first.
        await(() -> {
            ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_main_image);
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
        });
        ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_main_image);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() > 48);
    }

    /**
     * Moves the device to lat/lng and sends the reminder-update broadcast to
     * NotificationActionReceiver. Any service starts that result are handed to the running
     * service, so the service re-evaluates proximity with the new fix.
     */
    private void sendUpdate(ServiceController<NearestPassService> service, double lat, double lng) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(lat, lng));
        app.sendBroadcast(new Intent("com.garvarix.passwallet.NOTIFICATION_UPDATE")
                .setClass(app, com.garvarix.passwallet.notification.NotificationActionReceiver.class));
        settle();
        deliverStarts(app, service);
    }
}
