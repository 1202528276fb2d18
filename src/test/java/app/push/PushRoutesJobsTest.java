package app.push;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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

/** What a push leads to, from the push the host delivers: the request for changed passes and the user's notification. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutesJobsTest {

    private static final String TYPE = "pass.com.example.test";
    private static final String TOKEN = "vxwxd7J8AlNNFPS8k0a0FfUFtq0ewzFdc";

    @Rule
    public AppReset reset = new AppReset();

    private File served;
    private File inbox;
    private PassWebServiceServer webService;
    private NotificationServer notifications;
    private PassWalletManager sdk;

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
        Settings.getInstance().setNotificationsUrl(notifications.getUrl());
        sdk = PassTestHost.start();
    }

    @After
    public void tearDown() {
        webService.stop();
        notifications.stop();
    }

    private String json(String serial, String value) {
        return PassTestHost.passJson(serial, value).replace("\"label\":\"MEMBER\"", "\"label\":\"MEMBER\",\"changeMessage\":\"Your boat is now %@\"")
                .replace("\"teamIdentifier\"",
                "\"webServiceURL\":\"" + webService.getUrl() + "\",\"authenticationToken\":\"" + TOKEN + "\",\"teamIdentifier\"");
    }

    private void importServed(String serial, String value) throws Exception {
        File file = PassTestHost.pkpass(served, serial + ".pkpass", json(serial, value), false);
        file.setLastModified(System.currentTimeMillis() - 60000);
        File copy = PassTestHost.pkpass(inbox, serial + ".pkpass", json(serial, value), false);
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(copy.getPath(), recorder);
        await(() -> recorder.isDone() && !PassbookController.getInstance().getPassManager().isBusy());
        assertNull(recorder.error);
    }

    private static Pass stored(String serial) {
        return PassStore.findPassByIdentifiersInAllStores(serial, TYPE);
    }

    private static String value(String serial) {
        return ((StandardFieldDictionary) stored(serial).getStyleSpecificData().getPrimaryFields().get(0)).getValue();
    }

    private void push(String id) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("passTypeID", TYPE).putExtra("id", id);
        Robolectric.buildService(FCMBroadcastReceiver.class, intent).create().startCommand(0, 1);
    }

    // The number of passes each update of the push asks its web service for
    private List<Integer> fetchedPerUpdate() {
        List<Integer> totals = new CopyOnWriteArrayList<>();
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
        return totals;
    }

    @Test
    public void aSecondPushAsksOnlyForThePassesChangedSinceTheFirst() throws Exception {
        importServed("S1", "Heron");
        importServed("S2", "Osprey");
        await(() -> webService.getRegistrations().size() == 2 && stored("S1").isPushRegistered() && stored("S2").isPushRegistered());
        PassTestHost.pkpass(served, "S2.pkpass", json("S2", "Puffin"), false);
        push("n1");
        await(() -> notifications.getStatuses().contains("n1 PROCESSED") && "Puffin".equals(value("S2")));

        // changed after the first answer's update tag, whatever the clock's resolution
        PassTestHost.pkpass(served, "S1.pkpass", json("S1", "Kingfisher"), false).setLastModified(System.currentTimeMillis() + 5000);
        push("n2");
        List<Integer> totals = fetchedPerUpdate();

        await(() -> notifications.getStatuses().contains("n2 PROCESSED") && "Kingfisher".equals(value("S1")));
        assertEquals(List.of(1), totals);
        assertEquals("Puffin", value("S2"));
    }

    @Test
    public void aChangedPassIsShownAsANotificationWithItsChangeMessage() throws Exception {
        importServed("S1", "Heron");
        await(() -> webService.getRegistrations().size() == 1 && stored("S1").isPushRegistered());
        PassTestHost.pkpass(served, "S1.pkpass", json("S1", "Kingfisher"), false);

        push("n1");

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await(() -> Shadows.shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                "Your boat is now Kingfisher".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        await(() -> "Kingfisher".equals(value("S1")));
    }
}
