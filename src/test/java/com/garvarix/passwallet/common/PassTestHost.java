/*
 * Waits on the pass core that the app starts under Robolectric, and writes .pkpass archives for
 * import tests. The waiting helpers poll a condition while draining the main looper, so work that
 * background threads post back can finish; start and reload both go through await. pkpass gathers
 * pass.json, a generated icon and a manifest of SHA-1 hashes into one map and hands it to zip.
 * Recorder collects the callbacks an import reports, so a test can poll isDone.
 */
package com.garvarix.passwallet.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Reaches the pass core the app started in Robolectric, and builds .pkpass files for the tests. */
public final class PassTestHost {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private PassTestHost() {
    }

    /** The engine PassWalletApplication.onCreate started, once it has loaded and verified its stores. */
    public static PassWalletManager start() {
        // The manager is handed out only after areAllStoresVerified holds, so callers never work
        // on stores that are still loading.
        await(() -> PassbookController.getInstance().areAllStoresVerified());
        return PassWalletManager.getInstance();
    }

    /** @deprecated the app keeps its passes where it configured them; use {@link #start()}. */
    @Deprecated
    public static PassWalletManager start(Context context, File storage) {
        // Both arguments are ignored, and the call behaves exactly like start().
        return start();
    }

    /** Reloads the stores from disk as the app does after a data migration (PassbookController.reset). */
    public static void reload() {
        PassbookController controller = PassbookController.getInstance();
        // reset is followed by the same wait that start uses, so reload returns only once
        // verification has finished again.
        controller.reset();
        await(controller::areAllStoresVerified);
    }

    /** Runs the main looper until the condition holds (the import thread and AsyncTasks run meanwhile). */
    public static void await(BooleanSupplier done) {
        // The deadline is 120000 ms, two minutes, from now; once it passes, the loop fails the
        // test with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the main-looper tasks due now, so callbacks that other threads post back run
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets other threads progress between polls; an interrupt is
                // turned into an AssertionError.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds flushes whatever was posted while it was
        // becoming true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As await, moving the main looper's clock on 50 ms a round (animations, debounced taps, delayed posts). */
    public static void awaitClock(BooleanSupplier done) {
        await(() -> {
            // The clock moves inside the condition, so each poll of await first advances 50 ms,
            // and posts due within that window run before done is checked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /**
     * Builds a generic pass. The serial goes into serialNumber and into the barcode message, so
     * passJson("S1", "Ann") gives serialNumber S1, barcode MSG-S1 and member Ann. Values are
     * spliced in unescaped, so they must contain no quotes or backslashes.
     */
    public static String passJson(String serial, String primaryValue) {
        return "{\"formatVersion\":1,\"passTypeIdentifier\":\"pass.com.example.test\",\"serialNumber\":\"" + serial + "\","
                + "\"teamIdentifier\":\"TEAM\",\"organizationName\":\"Example Org\",\"description\":\"Test pass\","
                + "\"backgroundColor\":\"rgb(20, 60, 120)\",\"foregroundColor\":\"rgb(255, 255, 255)\",\"labelColor\":\"rgb(200, 200, 200)\","
                + "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"message\":\"MSG-" + serial + "\",\"messageEncoding\":\"iso-8859-1\"},"
                + "\"generic\":{\"primaryFields\":[{\"key\":\"member\",\"label\":\"MEMBER\",\"value\":\"" + primaryValue + "\"}],"
                + "\"secondaryFields\":[{\"key\":\"level\",\"label\":\"LEVEL\",\"value\":\"Gold\"}]}}";
    }

    public static byte[] iconPng() {
        // A 29 by 29 bitmap filled red and compressed to PNG; PNG is lossless, so the quality of
        // 100 does not change the pixels.
        Bitmap icon = Bitmap.createBitmap(29, 29, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A pass file: pass.json, icon.png and a manifest.json holding their SHA-1s, zipped. */
    public static File pkpass(File dir, String name, String passJson, boolean wrongHash) throws Exception {
        // LinkedHashMap keeps insertion order, which fixes both the manifest's key order and the
        // zip's entry order: pass.json, then icon.png, then manifest.json.
        Map<String, byte[]> files = new LinkedHashMap<>();
        // With a null passJson, the archive has no pass.json and the manifest lists only icon.png.
        if (passJson != null) {
            files.put("pass.json", passJson.getBytes(StandardCharsets.UTF_8));
        }
        files.put("icon.png", iconPng());
        StringBuilder manifest = new StringBuilder("{");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String sha1 = sha1(file.getValue());
            // wrongHash replaces pass.json's entry with the hash of another text, so the manifest
            // no longer matches that file; icon.png keeps its correct hash.
            if (wrongHash && file.getKey().equals("pass.json")) {
                sha1 = sha1("something else".getBytes(StandardCharsets.UTF_8));
            }
            // A comma is written only once something follows the opening brace. The first entry
            // gives {"pass.json":"hash" and the second adds ,"icon.png":"hash".
            manifest.append(manifest.length() > 1 ? "," : "").append('"').append(file.getKey()).append("\":\"").append(sha1).append('"');
        }
        // manifest.json is added only after the loop, so it is never hashed into itself.
        files.put("manifest.json", manifest.append('}').toString().getBytes(StandardCharsets.UTF_8));
        return zip(new File(dir, name), files);
    }

    public static File zip(File target, Map<String, byte[]> files) throws IOException {
        // Missing parent directories are created; an existing file at target is overwritten by the
        // FileOutputStream.
        target.getParentFile().mkdirs();
        // try-with-resources closes the zip stream even when a write throws.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return target;
    }

    public static String sha1(byte[] data) throws Exception {
        // Signum 1 makes BigInteger read the digest as unsigned. Because BigInteger drops leading
        // zeros, %040x pads back to 40 hex digits: a digest starting with byte 0x0a prints as 0a…
        // rather than a….
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    /** Records what an import reports. */
    public static class Recorder implements PassWalletImportListener {
        /**
         * The fields are volatile, so a test thread polling isDone sees values written by the
         * thread that delivers the callbacks.
         */
        public volatile SdkPass pass;
        public volatile PassLoadType loadType;
        public volatile ImportResult error;

        public boolean isDone() {
            // Done on success through loadType or on failure through error. onPassLoaded writes
            // pass before loadType, so once loadType is seen, pass is visible too.
            return loadType != null || error != null;
        }

        @Override
        public void onPassLoaded(SdkPass pass, PassLoadType loadType) {
            this.pass = pass;
            this.loadType = loadType;
        }

        @Override
        public void onError(ImportResult result) {
            error = result;
        }

        /**
         * Progress is ignored and never completes a recording.
         */
        @Override
        public void onProgress(int percentage) {
        }
    }
}
