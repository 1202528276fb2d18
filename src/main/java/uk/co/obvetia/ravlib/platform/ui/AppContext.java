/*
 * Holds one process-wide Context in a static field. init and setContext both overwrite it, and get
 * and getContext both read it, so it stays null until one of the setters runs.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;

public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
