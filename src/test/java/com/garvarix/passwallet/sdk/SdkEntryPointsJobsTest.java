/*
 * Drives the SDK's broadcast receivers and service the way Android would, and checks three routes
 * into the app: a system time-zone change, another app's delete and add announcements, and another
 * app's request for passes. Passes enter through importPass, which runs the SDK's real import on a
 * pkpass file built in the cache inbox and returns the stored copy. deliver matches an intent
 * against the manifest, calls each matching receiver, then runs the PassWalletSdkService start
 * that the receivers asked for. setUp pins the default time zone and tearDown restores it, so date
 * rendering always starts from a known offset.
 */
package com.garvarix.passwallet.sdk;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.dataobjects.Pass;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The SDK's inter-app and system entry points, driven as Android drives the manifest's receivers and service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkEntryPointsJobsTest {

    /**
     * Pass type identifier that importPass and the store lookups search by; the request test
     * replaces it in the JSON to make a pass of another type.
     */
    private static final String TYPE = "pass.com.example.test";
    /**
     * Package name that stands for the other app: it is the Origin extra, the start of its
     * provider authority and the package that replies must target.
     */
    private static final String OTHER = "com.example.otherapp";

    @Rule
    public AppReset reset = new AppReset();

    private Application app;
    private PassWalletManager sdk;
    private File inbox;
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // Every test starts at GMT+01:00, so the time-zone test's later switch to GMT+05:00 is a
        // real change of offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        app = RuntimeEnvironment.getApplication();
        // Directory that pkpass files are written to before they are imported.
        inbox = new File(app.getCacheDir(), "inbox");
        sdk = PassTestHost.start();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Waits until the recorder has reported and the pass manager is idle, so the pass is in its
     * store before the lookup. A failed import fails the test with the recorder's error. The
     * result is the copy found in the stores by serial and TYPE, not the recorder's object.
     */
    private Pass importPass(String name, String json) throws Exception {
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(PassTestHost.pkpass(inbox, name, json, false).getAbsolutePath(), recorder);
        await(() -> recorder.isDone() && !PassbookController.getInstance().getPassManager().isBusy());
        assertNotNull(String.valueOf(recorder.error), recorder.pass);
        return PassStore.findPassByIdentifiersInAllStores(recorder.pass.getSerialNumber(), TYPE);
    }

    /**
     * Delivers the intent as Android does: to every receiver the manifest's filters (action, category, data)
     * resolve it to, then starts the service with what they forward. (Robolectric's own sendBroadcast matches
     * manifest receivers on their actions only, so it never delivers an intent that carries data.)
     */
    private void deliver(Intent intent) throws Exception {
        // Empties the queue of started services, so the loop below sees only services started by
        // this delivery.
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the app started before
        }
        // The package manager resolves against the manifest filters, so action, category and data
        // must all match.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse("no receiver declared for " + intent, receivers.isEmpty());
        // Each receiver is built by reflection from its manifest class name and gets its own copy
        // of the intent, so one receiver cannot change what the next one sees.
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, new Intent(intent));
        }
        Intent started;
        // Skips services other than PassWalletSdkService and runs only the first start of it, with
        // flags 0 and start id 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(PassWalletSdkService.class.getName())) {
                Robolectric.buildService(PassWalletSdkService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached when no receiver started the service, which fails the test.
        throw new AssertionError("no receiver started the service for " + intent);
    }

    /**
     * Builds an intent the way another app's SDK sends one: the SDK category, the pass under
     * "Pass" and the sender's package under "Origin".
     */
    private Intent fromOtherApp(String action, SdkPass pass, Uri data) {
        Intent intent = new Intent(action, data);
        intent.addCategory("com.garvarix.passwallet.sdk");
        intent.putExtra("Pass", pass);
        intent.putExtra("Origin", OTHER);
        return intent;
    }

    @Test
    public void aTimezoneChangeReRendersAPassShowingADate() throws Exception {
        String json = PassTestHost.passJson("T1", "x").replace("\"generic\":{", "\"generic\":{\"headerFields\":[{\"key\":\"when\","
                + "\"label\":\"WHEN\",\"value\":\"2030-05-01T10:00:00Z\",\"dateStyle\":\"PKDateStyleShort\",\"timeStyle\":\"PKDateStyleShort\"}],");
        // The pass is rendered while the default zone is GMT+01:00, so at first its date matches
        // the zone.
        assertTrue(importPass("t.pkpass", json).isDateCompatible());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        // After the switch to GMT+05:00, the stored pass reports a mismatch until something reacts
        // to the change.
        assertFalse(PassStore.findPassByIdentifiersInAllStores("T1", TYPE).isDateCompatible());

        // Only the broadcast, through the receiver and the service, can make the date compatible
        // again.
        deliver(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        await(() -> PassStore.findPassByIdentifiersInAllStores("T1", TYPE).isDateCompatible());
    }

    @Test
    public void anotherAppsDeleteRemovesOurCopyAndItsAddIsImported() throws Exception {
        Pass ours = importPass("d.pkpass", PassTestHost.passJson("D1", "x"));
        // The delete carries our own pass as an SdkPass, and its URI points at the other app's
        // provider, which is not set up yet.
        deliver(fromOtherApp("com.garvarix.passwallet.sdk.PASS_DELETE", sdk.toSdkPass(ours), Uri.parse("content://" + OTHER + ".passprovider/passfile/0/1/d1")));
        await(() -> PassStore.findPassByIdentifiersInAllStores("D1", TYPE) == null);

        // The file has to be set before the provider is set up, because the provider serves that
        // file for any URI.
        OtherAppProvider.file = PassTestHost.pkpass(inbox, "n.pkpass", PassTestHost.passJson("N1", "From them"), false);
        Robolectric.setupContentProvider(OtherAppProvider.class, OTHER + ".passprovider");
        // The announced pass comes from the same JSON as the served file, with serial N1.
        SdkPass announced = new SdkPass(Pass.fromJsonString(PassTestHost.passJson("N1", "From them")));
        deliver(fromOtherApp("com.garvarix.passwallet.sdk.PASS_ADD", announced, Uri.parse("content://" + OTHER + ".passprovider/passfile/0/1/n1")));
        await(() -> PassStore.findPassByIdentifiersInAllStores("N1", TYPE) != null);
    }

    @Test
    public void anotherAppsRequestGetsOurPassesOfItsTypeSentToItOnly() throws Exception {
        importPass("a.pkpass", PassTestHost.passJson("A1", "x"));
        importPass("o.pkpass", PassTestHost.passJson("O1", "x").replace(TYPE, "pass.com.example.other"));
        // Clears the broadcasts sent during the imports, so only replies to the request are
        // counted.
        shadowOf(app).clearBroadcastIntents();

        // The data URI names the app that asks, and the "pti" list names the pass types it wants.
        Intent request = new Intent("com.garvarix.passwallet.sdk.PASSWALLET_BROADCAST_PASSES", Uri.parse("content://" + OTHER));
        request.addCategory("com.garvarix.passwallet.sdk");
        request.putExtra("pti", new ArrayList<>(Collections.singletonList(TYPE)));
        deliver(request);

        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.garvarix.passwallet.sdk.PASS_ADD".equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        // Only A1 has the requested type, so exactly one PASS_ADD is expected. It must target the
        // asking app, carry our package as Origin and hold a URI into our own provider.
        assertEquals(1, sent.size());
        assertEquals(OTHER, sent.get(0).getPackage());
        assertEquals("A1", ((SdkPass) sent.get(0).getParcelableExtra("Pass")).getSerialNumber());
        assertEquals(app.getPackageName(), sent.get(0).getStringExtra("Origin"));
        assertTrue(sent.get(0).getDataString().startsWith("content://" + app.getPackageName() + ".passprovider/passfile/"));
    }

    /** The other app's provider, serving its pass file. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Static, so the test can set it before Robolectric creates the provider instance.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ignores both the URI and the mode and always opens the file read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * This provider only serves a file; query, getType, insert, delete and update do nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
