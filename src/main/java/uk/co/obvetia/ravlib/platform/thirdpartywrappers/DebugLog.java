/*
 * Sends app diagnostics to Android logcat and mirrors all of them but debug into
 * CrashReporter.INSTANCE as "tag: message" lines. log, reportError and the three-argument
 * logException write to CrashReporter directly, and logException also passes it the throwable. The
 * event, activity, session and tracking methods all route through log. A static flag set by
 * ensureInitialised backs both enabled checks, but no logging method reads it, so logging also
 * works before initialisation.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import app.logging.CrashReporter;

public final class DebugLog {
    private static boolean initialised = false;

    private DebugLog() {
    }

    public static void ensureInitialised() {
        initialised = true;
    }

    public static boolean isAnalyticsEnabled() {
        return initialised;
    }

    public static boolean isCrashReportingEnabled() {
        return initialised;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        CrashReporter.INSTANCE.log(tag + ": " + msg);
    }

    /**
     * The message comes first and the tag last, the reverse of the two-argument overloads below.
     */
    public static void logException(String msg, Throwable e, String tag) {
        Log.e(tag, msg, e);
        CrashReporter.INSTANCE.log(tag + ": " + msg);
        CrashReporter.INSTANCE.exception(e);
    }

    public static void logException(String tag, Throwable e) {
        // The message is the throwable's toString, or "null" when e is null; logError below does
        // the same.
        logException(String.valueOf(e), e, tag);
    }

    public static void logError(String tag, Throwable e) {
        logException(String.valueOf(e), e, tag);
    }

    public static void reportError(String where, String msg, String tag) {
        Log.e(tag, where + ": " + msg);
        CrashReporter.INSTANCE.log(tag + ": " + where + ": " + msg);
    }

    public static void logEvent(String name, Map<String, ?> params) {
        log("Event", name + " " + params);
    }

    public static void logEvent(String name, String msg, String tag) {
        log(tag, name + ": " + msg);
    }

    public static void onActivityStart(Activity activity) {
        log("Activity", "start " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        log("Activity", "stop " + activity.getClass().getSimpleName());
    }

    public static void startSession(Activity activity) {
        onActivityStart(activity);
    }

    public static void endSession(Activity activity) {
        onActivityStop(activity);
    }

    public static void startTracking(Activity activity) {
        onActivityStart(activity);
    }

    public static void stopTracking(Activity activity) {
        onActivityStop(activity);
    }

    public static void sessionStarted() {
        log("Session", "started");
    }

    public static void dispatch() {
        log("Session", "dispatch");
    }
}
