/*
 * Seeds the first storage root with two valid pass files in different folders and a file that is
 * not a pass, then runs two device scans through AutoImportEngine. The first scan must import both
 * passes into store 1 and put the broken file's path on the scan ignore list; the second must
 * leave the count at two, so files already imported are not added again. Scans are counted through
 * onUpdate of a registered listener, which scan waits on.
 */
package app.autoimport;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.canvas.PassHelper;

/** Device scan: the pass files in the storage roots are imported once; a broken one is skipped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoImportEngineTest {

    @Rule
    public AppReset reset = new AppReset();

    /**
     * Counts onUpdate calls; scan waits for it to pass the value read before starting.
     */
    private int scans = 0;

    @Test
    public void scanImportsEachPassFileOnceAndSkipsABrokenOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PassTestHost.start();
        File root = new File(PassHelper.getStorageRoots(false)[0]);
        PassTestHost.pkpass(new File(root, "Download"), "a.pkpass", PassTestHost.passJson("S1", "Alice"), false);
        // Two folder levels below the root check that the scan goes beyond the root's direct
        // folders.
        PassTestHost.pkpass(new File(root, "tickets/2024"), "b.pkpass", PassTestHost.passJson("S2", "Bob"), false);
        File broken = new File(root, "Download/broken.pkpass");
        Files.write(broken.toPath(), "not a pass".getBytes(StandardCharsets.UTF_8));
        AutoImportEngine engine = AutoImportEngine.getInstance();
        engine.addListener(new AutoImportEngine.ImportListener() {
            public void onStart() {
            }

            public void onUpdate() {
                scans++;
            }

            public void onStop() {
            }

            public void onProgressUpdate(int current, int total) {
            }

            public void onProgressDetail(String name, Pass pass) {
            }

            public void onUpdateComplete(int result) {
            }
        });

        scan(engine);
        assertEquals(2, PassStore.getStore(1).getPassCount());
        assertTrue(Settings.getInstance().getPassDeviceScanIgnoreList().contains(broken.getAbsolutePath()));

        scan(engine);
        assertEquals(2, PassStore.getStore(1).getPassCount());
    }

    private void scan(AutoImportEngine engine) {
        // a scan the app started itself must end first: the engine runs one scan at a time
        await(() -> !engine.scanTask.isRunning() && engine.openPasses().isEmpty() && engine.pendingPaths.size() == 0);
        int before = scans;
        engine.startScan(false, false, null);
        // Waiting also for no open passes and no pending paths means the imports queued by the
        // scan have finished, not just the scan task.
        await(() -> scans > before && engine.openPasses().isEmpty() && engine.pendingPaths.size() == 0);
    }
}
