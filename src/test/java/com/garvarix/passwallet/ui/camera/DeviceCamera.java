package com.garvarix.passwallet.ui.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The test device's back camera. Robolectric's own camera hands out no preview frames and empty
 * pictures; this one sees the picture a test holds in front of it ({@link #show}): while the preview
 * runs it hands a frame of it (NV21, at the preview size) to the preview callback every 100 ms, and
 * takePicture hands a JPEG of it to the picture callback. Registered by the tests that use the camera.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * Shared by every camera instance, written by the test and read on the main looper, hence
     * volatile.
     */
    private static volatile Bitmap scene;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks finds the frame that was posted.
     */
    private final Runnable frame = this::deliverFrame;

    /** Holds this picture in front of the camera (null: the lens sees nothing). */
    public static void show(Bitmap picture) {
        scene = picture;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        // Removing first keeps a single frame chain when startPreview is called again.
        main.removeCallbacks(frame);
        main.postDelayed(frame, 100);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        main.removeCallbacks(frame);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        main.removeCallbacks(frame);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The picture is read now, so a show() after this call does not change what is taken.
        Bitmap picture = scene;
        main.post(() -> {
            if (shutter != null) shutter.onShutter();
            // With nothing in front of the lens the shutter still fires, but no JPEG is handed
            // over.
            if (jpeg != null && picture != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        });
    }

    private void deliverFrame() {
        // Ends the chain: no frame and no re-post once preview has stopped or the camera is
        // released.
        if (!isPreviewing() || isReleased()) return;
        Bitmap picture = scene;
        Camera.PreviewCallback callback = previewCallback;
        if (picture != null && callback != null) {
            Camera.Size size = getParameters().getPreviewSize();
            // Each frame is scaled to the preview size, read afresh every time.
            callback.onPreviewFrame(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)), camera);
        }
        // Re-posted even when nothing is shown or no callback is set, so a later show() is picked
        // up.
        main.postDelayed(frame, 100);
    }

    // Luminance plane of the picture, then neutral chroma
    private static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        // Chroma takes half the luma size: 640x480 gives 307200 luma bytes plus 153600, 460800 in
        // all.
        byte[] data = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int c = pixels[i];
            // Weights 299, 587 and 114 per thousand; white gives 255, stored as the byte -1.
            data[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        // 128 is zero chroma, so the frame reads as grey scale.
        for (int i = w * h; i < data.length; i++) data[i] = (byte) 128;
        return data;
    }
}
