/*
 * Runs pass updates end to end against two local servers: a pass web service that serves the pass
 * files in the served folder and records registrations, and a notification server that the
 * settings point at and that records message statuses. Each test imports a pass whose JSON names
 * that web service and an authentication token, then drives a push through FCMBroadcastReceiver
 * and waits on the store, the servers or the push engine. Covered are registration on import, a
 * push that replaces the pass and posts its change message, a push held while offline, an
 * unreachable service, an unchanged pass, a refused token, and a second push that fetches only the
 * passes changed since the first.
 */
package app.push;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.listener.PassUpdateProgressListener;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary;
import com.garvarix.passwallet.notification.remote.FCMBroadcastReceiver;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.NotificationServer;
import localserver.PassWebServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Pass updates through the pass's web service and push, as the started app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PassUpdatesJobsTest {

    private static final String TYPE = "pass.com.example.test";
    /**
     * Written into each pass's authenticationToken; the web service must see it on registration.
     */
    private static final String TOKEN = "vxwxd7J8AlNNFPS8k0a0FfUFtq0ewzFdc";

    @Rule
    public AppReset reset = new AppReset();

    private File served;
    private File inbox;
    private PassWebServiceServer webService;
    private NotificationServer notifications;
    private PassWalletManager sdk;
    private long servedChangeTime;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        served = new File(context.getCacheDir(), "served");
        inbox = new File(context.getCacheDir(), "inbox");
        served.mkdirs();
        webService = new PassWebServiceServer(served);
        webService.start(0);
        notifications = new NotificationServer();
        notifications.start(0);
        // The app reports push statuses to this URL, which the tests read through getStatuses.
        Settings.getInstance().setNotificationsUrl(notifications.getUrl());
        sdk = PassTestHost.start();
    }

    @After
    public void tearDown() {
        webService.stop();
        notifications.stop();
    }

    private String json(String serial, String value, String token) {
        // Adds a changeMessage to the MEMBER field, so an update that changes its value yields the
        // text with %@ replaced, Member now followed by the new value; then puts the web service
        // URL and the token before teamIdentifier.
        return PassTestHost.passJson(serial, value).replace("\"label\":\"MEMBER\"", "\"label\":\"MEMBER\",\"changeMessage\":\"Member now %@\"")
                .replace("\"teamIdentifier\"",
                "\"webServiceURL\":\"" + webService.getUrl() + "\",\"authenticationToken\":\"" + token + "\",\"teamIdentifier\"");
    }

    private Pass importServed(String serial, String value, String token) throws Exception {
        File file = PassTestHost.pkpass(served, serial + ".pkpass", json(serial, value, token), false);
        // Dated a minute back, so the first served copy is older than any change serveChanged
        // dates later.
        file.setLastModified(System.currentTimeMillis() - 60000);
        // The import reads a separate copy in the inbox, leaving the served file to the web
        // service.
        File copy = PassTestHost.pkpass(inbox, serial + ".pkpass", json(serial, value, token), false);
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(copy.getPath(), recorder);
        // Waiting for the pass manager to be idle too keeps the import's storage from overlapping
        // the test's next step.
        await(() -> recorder.isDone() && !PassbookController.getInstance().getPassManager().isBusy());
        assertNull(recorder.error);
        return stored(serial);
    }

    // The web service's change is dated a minute after anything the app may hold: the app's own check
    // after registering can still be storing the old pass, and keeps its time as If-Modified-Since
    private void serveChanged(String serial, String value, String token) throws Exception {
        // Each change is at least a minute after both the previous change and now: two changes in
        // the same millisecond T get T+60000 and T+120000.
        servedChangeTime = Math.max(servedChangeTime, System.currentTimeMillis()) + 60000;
        PassTestHost.pkpass(served, serial + ".pkpass", json(serial, value, token), false).setLastModified(servedChangeTime);
    }

    private static Pass stored(String serial) {
        // Finds the pass by serial and the fixed pass type across all stores; null when absent.
        return PassStore.findPassByIdentifiersInAllStores(serial, TYPE);
    }

    private static String value(Pass pass) {
        return ((StandardFieldDictionary) pass.getStyleSpecificData().getPrimaryFields().get(0)).getValue();
    }

    private void push(String id) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("passTypeID", TYPE).putExtra("id", id);
        // The service is built and given the messaging intent directly, as a delivered push would
        // reach it.
        Robolectric.buildService(FCMBroadcastReceiver.class, intent).create().startCommand(0, 1);
    }

    private void awaitRegistered() {
        // Both are needed: the server saw exactly one registration and the stored pass records it.
        await(() -> webService.getRegistrations().size() == 1 && stored("S1").isPushRegistered());
    }

    @Test
    public void aPushForThePassTypeReplacesThePassWithTheChangedOne() throws Exception {
        importServed("S1", "Alice", TOKEN);
        awaitRegistered();
        serveChanged("S1", "Bob", TOKEN);

        push("n1");
        List<String> changes = new CopyOnWriteArrayList<>();
        // Collects the name given with each progress detail; the single entry expected is the
        // change message text.
        PassPushManager.getPushEngine().addListener(new PassUpdateProgressListener() {
            @Override
            public void onProgressUpdate(int current, int total) {
            }

            @Override
            public void onProgressDetail(String name, Pass pass) {
                changes.add(name);
            }

            @Override
            public void onUpdateComplete(int result) {
            }
        });

        await(() -> stored("S1") != null && "Bob".equals(value(stored("S1"))));
        // One pass in the primary store: the update replaced the pass instead of adding a second.
        assertEquals(1, PassbookController.getInstance().getPrimaryStore().getPassCount());
        // The push's id comes back to the notification server with its status.
        await(() -> notifications.getStatuses().contains("n1 NOTIFICATION_CREATED"));
        assertEquals(List.of("Member now Bob"), changes);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await(() -> Shadows.shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                "Member now Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    private void setConnected(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        // A Wi-Fi network info marked connected or disconnected becomes the active one, and the
        // connectivity broadcast tells listeners it changed.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void aPushWhileOfflineIsFetchedOnceTheNetworkReturns() throws Exception {
        importServed("S1", "Alice", TOKEN);
        awaitRegistered();
        serveChanged("S1", "Bob", TOKEN);
        setConnected(false);

        push("n5");
        // Turns true once the push has been queued for want of a network.
        await(() -> PassPushManager.getPushEngine().pendingTypeQueue);
        assertEquals("Alice", value(stored("S1")));

        setConnected(true);
        await(() -> "Bob".equals(value(stored("S1"))));
    }

    @Test
    public void aWebServiceThatCannotBeReachedLeavesThePassWithoutPush() throws Exception {
        // Stopped before the import, so the registration that follows it cannot reach the service.
        webService.stop();

        importServed("S1", "Alice", TOKEN);

        // Once push is marked unsupported, enabled and registered must be false as well.
        await(() -> !stored("S1").isPushSupported());
        assertFalse(stored("S1").isPushEnabled());
        assertFalse(stored("S1").isPushRegistered());
        assertEquals("Alice", value(stored("S1")));
    }

    @Test
    public void importingAPassRegistersTheDeviceAtItsWebService() throws Exception {
        importServed("S1", "Alice", TOKEN);

        awaitRegistered();
        List<PassWebServiceServer.Registration> registrations = webService.getRegistrations();
        assertEquals("S1", registrations.get(0).serialNumber);
        assertEquals(TYPE, registrations.get(0).passTypeIdentifier);
        assertEquals(TOKEN, registrations.get(0).authenticationToken);
    }

    @Test
    public void aPushWithNothingChangedLeavesThePass() throws Exception {
        importServed("S1", "Alice", TOKEN);
        awaitRegistered();

        // the pass is listed as changed (no update tag yet), and its web service answers 304
        push("n1");
        // The push is reported processed, yet the value must still be the imported one.
        await(() -> notifications.getStatuses().contains("n1 PROCESSED"));
        assertEquals("Alice", value(stored("S1")));
    }

    @Test
    public void aRefusedTokenLeavesThePassUnchanged() throws Exception {
        importServed("S1", "Alice", TOKEN);
        awaitRegistered();
        serveChanged("S1", "Bob", "another-token-the-app-lacks");

        push("n3");

        await(() -> notifications.getStatuses().contains("n3 PROCESSED"));
        assertEquals("Alice", value(stored("S1")));
    }

    @Test
    public void aSecondPushAsksOnlyForThePassesChangedSinceTheFirst() throws Exception {
        importServed("S1", "Heron", TOKEN);
        importServed("S2", "Osprey", TOKEN);
        // Both passes must be registered before the first push, so the service knows both.
        await(() -> webService.getRegistrations().size() == 2 && stored("S1").isPushRegistered() && stored("S2").isPushRegistered());
        serveChanged("S2", "Puffin", TOKEN);
        push("n1");
        await(() -> notifications.getStatuses().contains("n1 PROCESSED") && "Puffin".equals(value(stored("S2"))));

        // changed after the first answer's update tag
        serveChanged("S1", "Kingfisher", TOKEN);
        // Records the total of every progress update; a push that asks only for changes since the
        // first should report a total of 1.
        List<Integer> totals = new CopyOnWriteArrayList<>();
        push("n2");
        PassPushManager.getPushEngine().addListener(new PassUpdateProgressListener() {
            @Override
            public void onProgressUpdate(int current, int total) {
                totals.add(total);
            }

            @Override
            public void onProgressDetail(String name, Pass pass) {
            }

            @Override
            public void onUpdateComplete(int result) {
            }
        });

        await(() -> notifications.getStatuses().contains("n2 PROCESSED") && "Kingfisher".equals(value(stored("S1"))));
        // One pass fetched, S1: S2 has not changed since the first answer's update tag.
        assertEquals(List.of(1), totals);
        assertEquals("Puffin", value(stored("S2")));
    }
}
