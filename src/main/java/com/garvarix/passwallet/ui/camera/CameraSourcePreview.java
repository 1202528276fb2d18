/*
 * Starting the camera needs both a start request and an existing surface, and these can arrive in
 * either order. startIfReady is called when each one arrives and starts the camera once both hold.
 * After starting, it requests a layout, so onLayout can size the surface from the camera's preview
 * size, fit it inside the view and centre it.
 */
package com.garvarix.passwallet.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import camera.CameraSource;

/** Camera preview surface; keeps the camera image's aspect, centred. {@link #getDelta()} is the
 *  offset of the camera image from the view's edges. */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean startRequested;
    /**
     * Set and cleared by the surface callbacks, because the camera can only be attached to a
     * holder whose surface exists.
     */
    private boolean surfaceAvailable;
    private Size delta = new Size(0, 0);

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A failed start is only printed, and the start request stays pending.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared here. Because startRequested was reset by the earlier
                // start, a new surface alone does not restart the camera; another start call is
                // needed.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        // Passing null stops the current source and drops the reference; releasing it is a
        // separate call.
        if (cameraSource == null) stop();
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    public Size getDelta() {
        return delta;
    }

    private void startIfReady() throws IOException {
        // Both flags must hold, so a start requested before surfaceCreated waits for that
        // callback.
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after a start that did not throw, so a failed start is tried again on
            // the next call.
            startRequested = false;
            // Lays the view out again, so onLayout uses the running source's preview size.
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;
        Size size = cameraSource != null ? cameraSource.getPreviewSize() : null;
        // Without a preview size, or with a zero-sized view, the surface fills the whole view and
        // delta is (0, 0).
        if (size != null && width > 0 && height > 0) {
            // the camera image is landscape; the screen is held upright
            int previewWidth = Math.min(size.getWidth(), size.getHeight());
            int previewHeight = Math.max(size.getWidth(), size.getHeight());
            // Taking the smaller ratio keeps the whole image inside the view. E.g. a 1280x720
            // preview is treated as 720x1280; in a 1080x2000 view, scale = min(1.5, 1.5625) = 1.5,
            // giving a 1080x1920 surface.
            float scale = Math.min((float) width / previewWidth, (float) height / previewHeight);
            childWidth = (int) (previewWidth * scale);
            childHeight = (int) (previewHeight * scale);
        }
        // Half the spare space on each axis centres the surface; the example above gives delta (0,
        // 40).
        delta = new Size((width - childWidth) / 2, (height - childHeight) / 2);
        surfaceView.layout(delta.getWidth(), delta.getHeight(), delta.getWidth() + childWidth, delta.getHeight() + childHeight);
    }
}
