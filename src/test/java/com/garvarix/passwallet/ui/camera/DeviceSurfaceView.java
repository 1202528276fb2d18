package com.garvarix.passwallet.ui.camera;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The test device's surfaces: a SurfaceView's surface is created when the view is attached to a
 * window, as on a device (Robolectric's own never reports surfaceCreated). Registered by the tests
 * that show a camera preview.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // The callback list is copied, so a callback that adds or removes callbacks in
        // surfaceCreated does not disturb the loop.
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
