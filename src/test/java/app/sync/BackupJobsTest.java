/*
 * Under Robolectric, the test imports two passes, tags one of them and syncs, then checks that the
 * pkpass files and tag files reach a local DropboxServer object that DropboxSource sends its
 * requests to. It then deletes the local passes, the tag files and the synced-pass preferences to
 * act as a fresh install with the same account, and syncs again. After that sync it checks that
 * both passes and the tag come back and that the download notification's progress bar ran to 2.
 * Last, it unlinks the account and checks that a further sync request leaves the server's paths
 * unchanged.
 */
package app.sync;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.data.tags.TagsManager;
import com.garvarix.passwallet.sdk.PassWalletManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.canvas.PassHelper;
import app.drive.DropboxSource;
import standin.DropboxServer;

/** Job 2 of the background engines: cloud backup and restore through the Dropbox source. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupJobsTest {

    @Rule
    public AppReset reset = new AppReset();

    /**
     * Store type 1 holds the live passes, and the pass counts in the test are read from it.
     */
    private static PassStore live() {
        return PassbookController.getInstance().getStoreByType(1);
    }

    /**
     * Deletes depth first, because a directory can only be deleted once it is empty. listFiles
     * returns null for a plain file, which ends the recursion. Failed deletes are not reported.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void backsUpPassesAndTagsAndRestoresThemOnAFreshInstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PassWalletManager sdk = PassTestHost.start();
        DropboxServer server = new DropboxServer();
        // The requestor is set before the source instance is taken.
        DropboxSource.requestor = server;
        DropboxSource dropbox = DropboxSource.getInstance();
        // commit writes the preference synchronously, so the token is stored before
        // configureControllers runs.
        dropbox.prefs().edit().putString("access-token", "alice").commit();
        PassWalletApplication.AppHelper.configureControllers(context);
        SyncEngine engine = SyncEngine.getInstance();

        // The passes are imported one at a time, and each import's recorder is awaited before the
        // next one starts.
        for (String serial : List.of("S1", "S2")) {
            File file = PassTestHost.pkpass(new File(context.getCacheDir(), "inbox"), serial + ".pkpass", PassTestHost.passJson(serial, "Alice"), false);
            PassTestHost.Recorder recorder = new PassTestHost.Recorder();
            sdk.importPass(file.getAbsolutePath(), recorder);
            await(recorder::isDone);
        }
        // Even after the recorders finish, the test also waits for the live store itself to count
        // both passes.
        await(() -> live().getPassCount() == 2);
        Pass pass = PassStore.findPassByIdentifiersInAllStores("S1", "pass.com.example.test");
        Pass other = PassStore.findPassByIdentifiersInAllStores("S2", "pass.com.example.test");
        TagsManager tags = TagsManager.INSTANCE;
        TagsManager.Tag work = tags.createTag("Work");
        tags.addTagToPass(String.valueOf(work.getId()), pass);

        // The wait covers both pkpass files under /Live/, the tag map, and the engine going idle.
        // Only after that is tags.json asserted.
        engine.requestLoad(null, false);
        String remotePass = "/Live/" + pass.getPkpassFileName();
        await(() -> server.paths("alice").contains(remotePass) && server.paths("alice").contains("/Live/" + other.getPkpassFileName())
                && server.paths("alice").contains("/Tags/tags_map.json")
                && !engine.isWorking());
        assertTrue(server.paths("alice").contains("/Tags/tags.json"));

        // a fresh install: no passes, no tags, nothing synced yet; the same account signs in
        for (File folder : new File(PassHelper.getBaseDir()).listFiles()) {
            deleteTree(folder);
        }
        // With the tag files deleted, load reads an empty tag set.
        new File(tags.getTagsFilePath()).delete();
        new File(tags.getMapFilePath()).delete();
        tags.load();
        // Clearing syncedPasses removes the record of what was already synced, so the next load
        // treats the remote passes as new.
        context.getSharedPreferences("syncedPasses", Context.MODE_PRIVATE).edit().clear().commit();
        engine.initTags();
        PassTestHost.reload();
        assertEquals(0, live().getPassCount());

        engine.requestLoad(null, false);
        // the restore ends when every downloaded pass is opened (pendingUpdates) and the sync thread is done
        await(() -> live().getPassCount() == 2 && !engine.isWorking() && engine.pendingUpdates.isEmpty());
        Pass restored = PassStore.findPassByIdentifiersInAllStores("S1", "pass.com.example.test");
        // the download progress showed with its range: one of the two
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        ProgressBar bar = progress.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.progress_bar);
        assertEquals(2, bar.getMax());
        List<String> titles = new ArrayList<>();
        // Tags are looked up by the restored pass's computeHash, so the match depends on the hash
        // and not on the pass object.
        for (TagsManager.Tag tag : tags.getTagsForPass(restored.computeHash())) {
            titles.add(tag.getTitle());
        }
        assertEquals(List.of("Work"), titles);
        // and it is still there once the tag files are read again
        tags.load();
        assertEquals(1, tags.getTagsForPass(restored.computeHash()).size());

        // signed out: sync leaves the account alone and the app no longer has a source to sync with
        List<String> before = server.paths("alice");
        dropbox.unlink(context);
        assertFalse(dropbox.isLinked());
        assertFalse(engine.hasSources());
        // A request with no source still returns true, and the engine goes idle.
        assertTrue(engine.requestLoad(null, false));
        await(() -> !engine.isWorking());
        // The 200 ms sleep leaves time for any late upload before the server's paths are compared
        // with the earlier snapshot.
        Thread.sleep(200);
        assertEquals(before, server.paths("alice"));
    }
}
