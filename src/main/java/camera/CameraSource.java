/*
 * Drives the default back camera through the legacy android.hardware.Camera API. The Builder sets
 * the requested size and focus mode. start opens the camera, chooses the supported preview size
 * nearest the request, applies focus and flash, binds the preview to a SurfaceHolder and, when a
 * detector is present, feeds each NV21 preview frame to it. stop closes the camera so that start
 * can open it again, and release also releases the detector. A flash mode set at any time is kept
 * for later starts and is applied at once while the camera is open.
 */
package camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/** Back camera (camera1) with a preview; hands the preview frames to the detector, if any. */
public class CameraSource {
    /**
     * May be null. In that case start installs no preview callback and release has nothing more to
     * free.
     */
    private final Detector<?> detector;
    /**
     * This is the target preview size. bestPreviewSize picks the supported size closest to it, and
     * start records it as previewSize when the camera lists no sizes.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private String focusMode;
    private String flashMode;
    private Camera camera;
    private Size previewSize;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        // Calling start while the camera is already open does nothing and returns the same source,
        // so the new holder is not bound.
        if (camera != null) return this;
        camera = Camera.open();
        // Camera.open returns null on devices without a back-facing camera, and that case is
        // turned into an IOException.
        if (camera == null) throw new IOException("No back camera");
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            previewSize = new Size(size.width, size.height);
        } else {
            previewSize = new Size(requestedWidth, requestedHeight);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The focus mode is applied only if the camera lists it as supported. Otherwise the camera
        // keeps its default mode.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null) parameters.setFlashMode(flashMode);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        if (detector != null) {
            // The frame size is captured once here, so every frame is described with the size
            // chosen at start.
            final int width = previewSize.getWidth();
            final int height = previewSize.getHeight();
            camera.setPreviewCallback((data, cam) -> {
                if (data != null) {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .build());
                }
            });
        }
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera == null) return;
        camera.stopPreview();
        // The callback is cleared before release so that no further frames reach the detector.
        // camera is then set to null so that start can reopen it.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    public void release() {
        stop();
        if (detector != null) detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setFlashMode(String mode) {
        // The mode is stored so that the next start applies it. It is also pushed to the camera
        // now if the camera is open.
        flashMode = mode;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public void takePicture(ShutterCallback shutter, PictureCallback picture) {
        if (camera == null) return;
        camera.takePicture(() -> {
            if (shutter != null) shutter.onShutter();
        }, null, (data, cam) -> {
            if (picture != null) picture.onPictureTaken(data);
            // Taking a picture stops the preview, so the preview is restarted here unless stop has
            // run in the meantime.
            if (camera != null) camera.startPreview();
        });
    }

    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The distance is the sum of the width and height differences. For a request of
            // 1024x768, 1280x720 scores 256 + 48 = 304 and 960x720 scores 64 + 48 = 112, so
            // 960x720 wins. On a tie the earlier size stays, because the test is strict.
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Activity activity, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        /**
         * The new size only affects a later call to start, because the size is read when the
         * camera opens.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
