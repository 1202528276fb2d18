package com.garvarix.passwallet.widget.lock;

/**
 * The lock-screen widget. Lock-screen widgets ended with Android 5.0, the app's minimum version,
 * so none is ever placed and there is no instance to refresh.
 */
public class LockWidgetProvider {

    private static LockWidgetProvider instance;

    public static LockWidgetProvider getInstance() {
        return instance;
    }

    public void refresh() {
    }
}
