/*
 * Turns system storage media broadcasts into three events for one listener, but only for media
 * that contains a watched path. The first watch call registers the receiver with the application
 * context, and each later call only adds its path to the list. onReceive maps the broadcast action
 * to an event and calls the listener at most once per broadcast.
 */
package com.garvarix.passwallet.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class SdMediaReceiver extends BroadcastReceiver {

    public interface MediaAvailabilityListener {

        enum MediaEvent {
            MediaEjected,
            MediaMounted,
            MediaUnavailable
        }

        void onMediaEvent(MediaEvent event, String devicePath);
    }

    private final MediaAvailabilityListener listener;
    private final List<String> watchedPaths = new ArrayList<>();

    public SdMediaReceiver(MediaAvailabilityListener listener) {
        this.listener = listener;
    }

    public void watch(String path) {
        if (path == null) {
            return;
        }
        // Registration happens only while the list is empty, which means on the first non-null
        // path, so the receiver is registered once.
        if (watchedPaths.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry the mount point as a file URI, and a filter with no data
            // scheme would not match them.
            filter.addDataScheme("file");
            AppContext.getContext().registerReceiver(this, filter);
        }
        // Duplicate paths are kept, but they cause no duplicate events because onReceive stops at
        // the first match.
        watchedPaths.add(path);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String devicePath = data != null ? data.getPath() : null;
        // A broadcast without a path cannot be matched to a watched path, so it is dropped.
        if (devicePath == null) {
            return;
        }
        MediaAvailabilityListener.MediaEvent event;
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            event = MediaAvailabilityListener.MediaEvent.MediaEjected;
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            event = MediaAvailabilityListener.MediaEvent.MediaMounted;
        } else {
            // Unmounted, removed and bad removal broadcasts all become MediaUnavailable.
            event = MediaAvailabilityListener.MediaEvent.MediaUnavailable;
        }
        for (String path : watchedPaths) {
            // Prefix match, e.g. device path /storage/sd matches the watched path
            // /storage/sd/passes; the listener receives the device path, not the watched one.
            if (path.startsWith(devicePath)) {
                listener.onMediaEvent(event, devicePath);
                break;
            }
        }
    }
}
