/*
 * Runs three jobs end to end on the started app. Two move passes from external to private storage
 * with PassMigrationV2: a move that succeeds leaves no external directory and, after a relaunch,
 * every pass loads from the internal one; a move whose copy meets a dangling symlink reports
 * failure and, after a relaunch, the migration setting is still NONE and the pass is in its old
 * folder. The third serves two Gmail messages from a local Google API server, signs in, and checks
 * that only the pass attachment is imported and saved.
 */
package app.engines;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.data.gmail.GmailManager;
import com.garvarix.passwallet.sdk.PassMigrationV2;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.ui.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import app.canvas.PassHelper;
import kotlin.Unit;
import scan.ScanData;
import standin.GoogleApiServer;

/** Storage migration and Gmail import, each through the engine the app started. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineJobsTest {

    @Rule
    public AppReset reset = new AppReset();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looked up on each call, so it returns the store the controller holds at that moment,
     * including after a relaunch.
     */
    private static PassStore store() {
        return PassbookController.getInstance().getStoreByType(1);
    }

    private File passFile(String serial) throws Exception {
        return PassTestHost.pkpass(new File(context.getCacheDir(), "inbox"), serial + ".pkpass", PassTestHost.passJson(serial, serial), false);
    }

    private static void importPass(PassWalletManager sdk, File file) {
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(file.getAbsolutePath(), recorder);
        // Waiting for the pass manager to be idle too keeps the next import or assertion from
        // overlapping stored work.
        await(() -> recorder.isDone() && !PassbookController.getInstance().getPassManager().isBusy());
        // The error's string form is the failure message, so a failed import shows its cause.
        assertEquals(String.valueOf(recorder.error), null, recorder.error);
    }

    // Starts the app again on the same data, as the next launch of the process does
    private void relaunch() throws Exception {
        // An anonymous subclass's instance initializer calls after() once, running the rule's
        // teardown in the middle of the test.
        new AppReset() {
            {
                after();
            }
        };
        // a new process has a new application object: nothing of the last one's start is kept
        for (String name : new String[] {"initStarted", "passRepository"}) {
            Field field = PassWalletApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // Booleans go back to false and references to null, the values a new application
            // object starts with.
            field.set(RuntimeEnvironment.getApplication(), field.getType() == boolean.class ? false : null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    // An install from before private storage: its passes are on external storage
    private PassWalletManager startOnExternalStorage() throws Exception {
        Settings.getInstance().setFirstRun(false);
        Settings.getInstance().setStorageMigration(Settings.StorageMigration.NONE);
        relaunch();
        return PassTestHost.start();
    }

    // The move that the storage setting starts; its first element turns true when the move reports an error
    private boolean[] moveToPrivateStorage() {
        // the relaunch after a migration is the next test step, not a process restart
        Shadows.shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, MainActivity.class));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] failed = {false};
        // The callback runs when the move reports an error; it returns Unit.INSTANCE because a
        // Kotlin function type is called from Java.
        PassMigrationV2.Companion.performMigration(activity, Settings.StorageMigration.TO_PRIVATE, () -> {
            failed[0] = true;
            return Unit.INSTANCE;
        });
        // A one-element array lets the lambda set a flag the caller keeps reading, since captured
        // locals must be effectively final.
        return failed;
    }

    @Test
    public void movesEveryPassToPrivateStorageAndLoadsThemFromThere() throws Exception {
        PassWalletManager sdk = startOnExternalStorage();
        String external = PassHelper.getExternalDir();
        String internal = PassHelper.getInternalDir();
        importPass(sdk, passFile("M1"));
        importPass(sdk, passFile("M2"));
        assertEquals(2, store().getPassCount());
        assertTrue(store().getPass(0).getPassFolderPath().startsWith(external));

        boolean[] failed = moveToPrivateStorage();
        // Either outcome ends the wait: the error flag or the setting turning to TO_PRIVATE.
        await(() -> failed[0] || Settings.getInstance().getStorageMigration() == Settings.StorageMigration.TO_PRIVATE);
        assertFalse(failed[0]);
        assertFalse(new File(external).exists());

        relaunch();
        PassTestHost.start();
        assertEquals(2, store().getPassCount());
        for (int i = 0; i < 2; i++) {
            String folder = store().getPass(i).getPassFolderPath();
            // Each folder must be under the internal directory and still hold its pass.json.
            assertTrue(folder, folder.startsWith(internal) && new File(folder, "pass.json").isFile());
        }
    }

    @Test
    public void aMoveWhoseCopyFailsLeavesEveryPassWhereItWas() throws Exception {
        importPass(startOnExternalStorage(), passFile("M1"));
        String folder = store().getPass(0).getPassFolderPath();
        // a file of the pass is gone by the time the copy reaches it
        Files.createSymbolicLink(new File(folder, "gone.png").toPath(), new File(folder, "deleted.png").toPath());

        boolean[] failed = moveToPrivateStorage();
        await(() -> failed[0]);

        relaunch();
        PassTestHost.start();
        // The setting staying NONE means the failed move was not recorded as done.
        assertEquals(Settings.StorageMigration.NONE, Settings.getInstance().getStorageMigration());
        assertEquals(1, store().getPassCount());
        assertEquals(folder, store().getPass(0).getPassFolderPath());
        assertTrue(new File(folder, "pass.json").isFile());
    }

    @Test
    public void importsPassAttachmentsFromGmailAndIgnoresOtherMessages() throws Exception {
        PassTestHost.start();
        GoogleApiServer server = new GoogleApiServer();
        // Gmail requests go to the local server instead of the network.
        GmailManager.Companion.setTransport(server);
        long now = System.currentTimeMillis();
        // Received a day earlier, 86,400,000 ms, with the pass file as a .pkpass attachment.
        server.addMessage("me@example.com", now - 86_400_000L, "Your ticket",
                Collections.singletonMap("ticket.pkpass", Files.readAllBytes(passFile("G1").toPath())));
        // Received an hour earlier, with only a PDF attachment, which must not be imported.
        server.addMessage("me@example.com", now - 3_600_000L, "Your invoice",
                Collections.singletonMap("invoice.pdf", "%PDF-1.4".getBytes()));

        // as the settings screen does when the Gmail sign-in returns
        GmailManager gmail = new GmailManager(context);
        // The callback clears itself first, so a later sign-in result does not start a second
        // load.
        gmail.setSignInCallback(ok -> {
            gmail.setSignInCallback(null);
            if (ok) {
                gmail.loadNewMessages(new ScanData(false, false));
            }
            return Unit.INSTANCE;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        gmail.handleSignInResult(activity, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));

        await(() -> store().getPassCount() == 1 && !PassbookController.getInstance().getPassManager().isBusy());
        assertEquals("G1", store().getPass(0).getSerialNumber());
        // Only the pass attachment is saved, its file name ending in _ticket.pkpass after a
        // prefix.
        String[] saved = new File(context.getCacheDir(), "gmail").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].endsWith("_ticket.pkpass"));
    }
}
