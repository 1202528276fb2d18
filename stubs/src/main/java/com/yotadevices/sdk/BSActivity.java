// Stand-in for the Yota SDK's com.yotadevices.sdk.BSActivity, a back-screen "activity" that is a Service. The back
// screen is a device, so this one runs the lifecycle when started with an intent (onBSCreate, the state saved when it
// was last destroyed, onBSResume, then onHandleIntent) and lays its content view out off-screen at the back
// screen's size (540 x 960).
package com.yotadevices.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class BSActivity extends Service {
    private static final int WIDTH = 540;
    private static final int HEIGHT = 960;
    private static final Map<String, Bundle> savedStates = new HashMap<>();

    private View contentView;
    private boolean resumed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!resumed) {
            onBSCreate();
            Bundle saved = savedStates.remove(getClass().getName());
            if (saved != null) {
                onBSRestoreInstanceState(saved);
            }
            onBSResume();
            resumed = true;
        }
        if (intent != null) {
            onHandleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Bundle state = new Bundle();
        onBSSaveInstanceState(state);
        savedStates.put(getClass().getName(), state);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onBSCreate() {
    }

    protected void onBSResume() {
    }

    protected void onHandleIntent(Intent intent) {
    }

    protected void onBSSaveInstanceState(Bundle outState) {
    }

    protected void onBSRestoreInstanceState(Bundle savedState) {
    }

    public void setBSContentView(int layoutResId) {
        contentView = LayoutInflater.from(this).inflate(layoutResId, null);
        contentView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        contentView.layout(0, 0, WIDTH, HEIGHT);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }
}
