package com.garvarix.passwallet.widget.lock;

import android.content.Context;
import android.content.Intent;

import com.garvarix.passwallet.widget.WidgetProvider;

import app.widget.WidgetManager;

/**
 * The lock-screen widget: the nearest pass, drawn as the home widgets draw it.
 */
public class LockWidgetProvider extends WidgetProvider {

    private static LockWidgetProvider instance;

    public static LockWidgetProvider getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        instance = this;
        super.onReceive(context, intent);
    }

    /**
     * Shows the nearest pass on the lock-screen widgets.
     */
    public void refresh() {
        WidgetManager.getInstance().updateWidgets(LockWidgetProvider.class);
    }
}
