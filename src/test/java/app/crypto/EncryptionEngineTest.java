/*
 * Imports one pass through the SDK, then switches encryption on and off through EncryptionService,
 * waiting each time for EncryptionManager to finish. Encrypted, every file in the pass folder has
 * an _enc suffix, pass.json no longer holds its serial field as plain text, the background image
 * no longer decodes directly but does through EncryptionEngine.getBitmap, and the pass still loads
 * after a reload. Decrypted, pass.json is plain again, the _enc image is gone, the image decodes
 * and the pass loads.
 */
package app.crypto;

import static com.garvarix.passwallet.common.PassTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.encrypt.EncryptionManager;
import com.garvarix.passwallet.encrypt.EncryptionService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Encryption at rest: switched on, the stored pass and its images are unreadable on disk but still load; switched off, plain again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncryptionEngineTest {

    @Rule
    public AppReset reset = new AppReset();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encryptionMakesStoredPassesUnreadableButTheyStillLoad() throws Exception {
        PassTestHost.start();
        PassTestHost.Recorder imported = new PassTestHost.Recorder();
        File file = PassTestHost.pkpass(new File(context.getCacheDir(), "inbox"), "e.pkpass", PassTestHost.passJson("E1", "Eve"), false);
        com.garvarix.passwallet.sdk.PassWalletManager.getInstance().importPass(file.getAbsolutePath(), imported);
        await(imported::isDone);
        Pass pass = PassStore.getStore(1).getPass(0);
        File folder = new File(pass.getPassFolderPath());
        // The background path is kept in its plain form; while encrypted, the file sits at this
        // path plus _enc.
        String image = pass.getGeneratedBgPath();

        switchEncryption(true);
        for (File stored : folder.listFiles()) {
            assertTrue(stored.getName(), stored.getName().endsWith("_enc"));
        }
        // ISO-8859-1 maps every byte to one char, so the ciphertext becomes a string without loss
        // for the search.
        String passJson = new String(Files.readAllBytes(new File(folder, "pass.json_enc").toPath()), StandardCharsets.ISO_8859_1);
        // a phrase long enough that ciphertext does not hold it by chance (two letters did, about one run in a hundred)
        assertFalse(passJson.contains("\"serialNumber\":\"E1\""));
        // decodeFile returns null when the bytes do not decode as an image.
        assertNull(BitmapFactory.decodeFile(image + "_enc"));
        assertNotNull(EncryptionEngine.getBitmap(image));
        PassTestHost.reload();
        assertEquals("E1", PassStore.getStore(1).getPass(0).getSerialNumber());

        switchEncryption(false);
        assertTrue(new File(folder, "pass.json").exists());
        assertFalse(new File(image + "_enc").exists());
        assertNotNull(BitmapFactory.decodeFile(image));
        PassTestHost.reload();
        assertEquals("E1", PassStore.getStore(1).getPass(0).getSerialNumber());
    }

    private void switchEncryption(boolean on) {
        Settings.getInstance().setEncryptData(on);
        // The extra is 1 to encrypt and 2 to decrypt.
        Intent intent = new Intent(context, EncryptionService.class).putExtra("encryption", on ? 1 : 2);
        // Robolectric starts no service by itself, so the service is built and its command run
        // directly.
        Robolectric.buildService(EncryptionService.class, intent).create().startCommand(0, 1);
        await(() -> !EncryptionManager.getInstance().isWorking());
    }
}
