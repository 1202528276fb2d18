/*
 * Sends error messages both to logcat at error level and to the crash reporter's log. The error
 * and report variants and the three-argument log forward to log, with the where label prefixed to
 * the message. The Throwable variants go through logException, which also records the exception
 * itself.
 */
package errors;

import android.util.Log;

import app.logging.CrashReporter;

public final class ErrorLog {
    private ErrorLog() {
    }

    public static void log(String tag, String msg) {
        Log.e(tag, msg);
        CrashReporter.INSTANCE.log(tag + ": " + msg);
    }

    /**
     * The tag comes last here but first in the two-argument form.
     */
    public static void log(String where, String msg, String tag) {
        log(tag, where + ": " + msg);
    }

    public static void log(String msg, Throwable e, String tag) {
        logException(msg, e, tag);
    }

    public static void error(String tag, String msg) {
        log(tag, msg);
    }

    public static void error(String where, String msg, String tag) {
        log(tag, where + ": " + msg);
    }

    public static void report(String tag, String msg) {
        log(tag, msg);
    }

    public static void report(String where, String msg, String tag) {
        log(tag, where + ": " + msg);
    }

    public static void report(String where, Throwable e, String tag) {
        logException(where, e, tag);
    }

    /**
     * The crash reporter receives "tag: message" as a log line, then the exception as a separate
     * entry.
     */
    public static void logException(String msg, Throwable e, String tag) {
        Log.e(tag, msg, e);
        CrashReporter.INSTANCE.log(tag + ": " + msg);
        CrashReporter.INSTANCE.exception(e);
    }
}
