/*
 * Drives the pass core's jobs through PassWalletManager as the UI would: import from a file and
 * over HTTP, refusal of bad passes, sorting, deletion, moving between stores, reload recovery, and
 * creating and exporting passes. setUp starts the app through PassTestHost and only then reads the
 * storage folder from PassHelper, which AppReset clears after every test. The jobs run in the
 * background, so each test waits on a Recorder or on store counts with await before asserting.
 * Stores are reached by type number through PassbookController; passes land in type 1, and type 2
 * serves as the archive.
 */
package com.garvarix.passwallet.common;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.ImportStatus;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.datatype.SortOrder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.canvas.PassHelper;

/** The jobs of the pass core, each through the app's own engine as the UI reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PassCoreJobsTest {

    @Rule
    public AppReset reset = new AppReset();

    private Context context;
    private File storage;
    private File inbox;
    private PassWalletManager sdk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        inbox = new File(context.getCacheDir(), "inbox");
        sdk = PassTestHost.start();
        // Read after start because the base folder is set up by the app and reset between tests.
        storage = new File(PassHelper.getBaseDir());
    }

    /**
     * Type 1 holds imported passes; type 2 is where the archive test moves one.
     */
    private PassStore store(int type) {
        return PassbookController.getInstance().getStoreByType(type);
    }

    private PassTestHost.Recorder importPass(String url) {
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(url, recorder);
        // Waits for both the callback and the pass manager to go idle, so store counts read right
        // after are settled.
        await(() -> recorder.isDone() && !PassbookController.getInstance().getPassManager().isBusy());
        return recorder;
    }

    private static String primaryValue(Pass pass) {
        // Takes the first primary field; a pass with no primary fields throws here.
        return ((StandardFieldDictionary) pass.getStyleSpecificData().getPrimaryFields().get(0)).getValue();
    }

    @Test
    public void importsAPassFileThenSeesTheSameFileAndAnUpdate() throws Exception {
        // The last argument false builds a file whose hashes match; the refusal test passes true
        // for a wrong hash.
        File file = PassTestHost.pkpass(inbox, "a.pkpass", PassTestHost.passJson("S1", "Alice"), false);

        PassTestHost.Recorder first = importPass(file.getAbsolutePath());
        assertEquals(String.valueOf(first.error), PassLoadType.NEW, first.loadType);
        assertEquals(1, store(1).getPassCount());
        Pass pass = store(1).getPass(0);
        assertEquals("S1", pass.getSerialNumber());
        assertEquals("Alice", primaryValue(pass));
        // The barcode message follows the serial, so S1 gives MSG-S1.
        assertEquals("MSG-S1", pass.getBarcodeMessage());
        assertEquals(Pass.PKBarcodeFormat.PKBarcodeFormatQR, pass.getBarcodeFormat());
        assertTrue(new File(pass.getGeneratedBgPath()).length() > 0);
        assertNotNull(pass.createBarcodeBitmap(200, 200, Color.WHITE));

        // The same file again is SAME and adds no second pass.
        assertEquals(PassLoadType.SAME, importPass(file.getAbsolutePath()).loadType);
        assertEquals(1, store(1).getPassCount());

        File changed = PassTestHost.pkpass(inbox, "b.pkpass", PassTestHost.passJson("S1", "Bob"), false);
        // Same serial with new content is UPDATED in place, so the count stays 1 and the primary
        // value becomes Bob.
        assertEquals(PassLoadType.UPDATED, importPass(changed.getAbsolutePath()).loadType);
        assertEquals(1, store(1).getPassCount());
        assertEquals("Bob", primaryValue(store(1).getPass(0)));
    }

    @Test
    public void refusesAPassWithAWrongHashOrWithoutPassJson() throws Exception {
        File wrongHash = PassTestHost.pkpass(inbox, "bad.pkpass", PassTestHost.passJson("S2", "Eve"), true);
        // A wrong hash and a missing pass.json fail with different statuses, ERR_CORRUPT_PASS and
        // ERR_INVALID_PASS.
        assertEquals(ImportStatus.ERR_CORRUPT_PASS, importPass(wrongHash.getAbsolutePath()).error.getStatus());

        File noPassJson = PassTestHost.pkpass(inbox, "empty.pkpass", null, false);
        assertEquals(ImportStatus.ERR_INVALID_PASS, importPass(noPassJson.getAbsolutePath()).error.getStatus());

        assertEquals(0, store(1).getPassCount());
        // listFiles gives null when the passes folder does not exist, which counts as zero; either
        // way no pass folder is left behind.
        File[] folders = new File(storage, "passes").listFiles(File::isDirectory);
        assertEquals(0, folders == null ? 0 : folders.length);
    }

    @Test
    public void importsOverHttpAndABundleOfPasses() throws Exception {
        byte[] single = Files.readAllBytes(PassTestHost.pkpass(inbox, "h.pkpass", PassTestHost.passJson("H1", "Web"), false).toPath());
        Map<String, byte[]> bundled = new LinkedHashMap<>();
        bundled.put("one.pkpass", Files.readAllBytes(PassTestHost.pkpass(inbox, "one.pkpass", PassTestHost.passJson("B1", "One"), false).toPath()));
        bundled.put("two.pkpass", Files.readAllBytes(PassTestHost.pkpass(inbox, "two.pkpass", PassTestHost.passJson("B2", "Two"), false).toPath()));
        byte[] bundle = Files.readAllBytes(PassTestHost.zip(new File(inbox, "all.pkpasses"), bundled).toPath());

        // Port 0 lets the system pick a free port on loopback, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/pass", "application/vnd.apple.pkpass", single);
        serve(server, "/bundle", "application/vnd.apple.pkpasses", bundle);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PassTestHost.Recorder web = importPass(base + "/pass");
            assertEquals(String.valueOf(web.error), PassLoadType.NEW, web.loadType);
            assertEquals("H1", web.pass.getSerialNumber());

            sdk.importPass(base + "/bundle", new PassTestHost.Recorder());
            // One pass from /pass plus two from the bundle makes 3; the bundle's recorder is not
            // awaited, only the store count.
            await(() -> store(1).getPassCount() == 3);
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A fixed length of body.length is declared before the body is written; closing the
            // stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void listsPassesInEachSortOrderAndFiltersByType() throws Exception {
        // Bravo is imported before Alpha, so alphabetical and import-order sorting give different
        // results.
        importPass(PassTestHost.pkpass(inbox, "b.pkpass", PassTestHost.passJson("B", "x").replace("Example Org", "Bravo"), false).getAbsolutePath());
        importPass(PassTestHost.pkpass(inbox, "a.pkpass", PassTestHost.passJson("A", "x").replace("Example Org", "Alpha"), false).getAbsolutePath());

        sdk.setSortOrder(SortOrder.SORT_ALPHA_ASC);
        // Alphabetical puts Alpha (A) first; newest first also gives A first since A came last,
        // and oldest first flips it to B, A.
        assertEquals("[A, B]", serials(PassWalletManager.getInstance().engine.listPasses(1)));
        sdk.setSortOrder(SortOrder.SORT_IMPORT_NEWEST);
        assertEquals("[A, B]", serials(PassWalletManager.getInstance().engine.listPasses(1)));
        sdk.setSortOrder(SortOrder.SORT_IMPORT_OLDEST);
        assertEquals("[B, A]", serials(PassWalletManager.getInstance().engine.listPasses(1)));
        assertEquals(2, PassWalletManager.getInstance().engine.listPasses(1).size());
        // Nothing is in store type 2, so the list for it is empty.
        assertEquals(0, PassWalletManager.getInstance().engine.listPasses(2).size());
    }

    private static String serials(List<SdkPass> passes) {
        List<String> serials = new ArrayList<>();
        for (SdkPass pass : passes) {
            serials.add(pass.getSerialNumber());
        }
        return serials.toString();
    }

    @Test
    public void deletesAPassAndMovesOneToTheArchiveAndBack() throws Exception {
        importPass(PassTestHost.pkpass(inbox, "d.pkpass", PassTestHost.passJson("D", "x"), false).getAbsolutePath());
        importPass(PassTestHost.pkpass(inbox, "k.pkpass", PassTestHost.passJson("K", "x"), false).getAbsolutePath());
        // Looked up by serial and pass type identifier across all stores.
        Pass doomed = PassStore.findPassByIdentifiersInAllStores("D", "pass.com.example.test");
        File folder = new File(doomed.getPassFolderPath());

        sdk.deletePass(doomed, true);
        // Deletion is awaited via the count; the pass's folder must be gone afterwards.
        await(() -> store(1).getPassCount() == 1);
        assertFalse(folder.exists());

        Pass kept = store(1).getPass(0);
        // movePassToStore returns the moved pass, whose own folder still holds pass.json.
        Pass archived = PassStore.movePassToStore(kept, 2);
        assertEquals(0, store(1).getPassCount());
        assertEquals(1, store(2).getPassCount());
        assertTrue(new File(archived.getPassFolderPath(), "pass.json").exists());

        // Moving back into store 1 restores the original counts.
        PassStore.movePassToStore(archived, 1);
        assertEquals(1, store(1).getPassCount());
        assertEquals(0, store(2).getPassCount());
    }

    @Test
    public void storesSurviveAReloadAndAStoreFileMissingAPassIsRecovered() throws Exception {
        importPass(PassTestHost.pkpass(inbox, "p.pkpass", PassTestHost.passJson("P1", "x"), false).getAbsolutePath());
        importPass(PassTestHost.pkpass(inbox, "q.pkpass", PassTestHost.passJson("P2", "x"), false).getAbsolutePath());

        // After a reload both passes are still in store 1.
        PassTestHost.reload();
        assertEquals(2, store(1).getPassCount());

        // With serialized.json deleted, the reload rebuilds store 1 from the pass folders; the
        // count is awaited because the rebuild is not immediate.
        assertTrue(new File(storage, "serialized.json").delete());
        PassTestHost.reload();
        await(() -> store(1).getPassCount() == 2);
    }

    @Test
    public void createsAPassFromJsonAndImagesAndExportsItToAFileThatImportsAgain() throws Exception {
        Bitmap front = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        front.eraseColor(Color.BLUE);
        PassTestHost.Recorder created = new PassTestHost.Recorder();
        // A pass built from JSON and a bitmap imports as NEW into store 1.
        sdk.createPassWithImages(PassTestHost.passJson("C1", "Made"), front, front, 2, created);
        await(created::isDone);
        assertEquals(String.valueOf(created.error), PassLoadType.NEW, created.loadType);
        assertEquals(1, store(1).getPassCount());

        Bitmap icon = Bitmap.createBitmap(29, 29, Bitmap.Config.ARGB_8888);
        PassTestHost.Recorder exported = new PassTestHost.Recorder();
        // The exported pass imports again as NEW, and it can be found by its serial and pass type
        // identifier.
        sdk.exportPass(PassTestHost.passJson("E1", "Export"), front, front, icon, icon, icon, icon, icon, null, 0, exported);
        await(exported::isDone);
        assertEquals(String.valueOf(exported.error), PassLoadType.NEW, exported.loadType);
        assertEquals("E1", exported.pass.getSerialNumber());
        assertNotNull(PassStore.findPassByIdentifiersInAllStores("E1", "pass.com.example.test"));
        // PassHelper reports at least one section once passes exist.
        assertTrue(PassHelper.getSections().length > 0);
    }
}
