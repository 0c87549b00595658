/*
 * Static front end to TraceManager. Each method maps a severity to an android.util.Log priority
 * and forwards the tag and text to the shared trace writer. Variants taking a Throwable append its
 * stack trace after a newline. Both exception overloads delegate to error, so they write at error
 * priority.
 */
package logging;

import android.util.Log;

import app.logging.TraceManager;

/**
 * The app's log; lines go to the trace outputs TraceManager enables.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void info(String tag, String message) {
        TraceManager.getInstance().write(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        TraceManager.getInstance().write(Log.DEBUG, tag, message);
    }

    public static void warning(String tag, String message) {
        TraceManager.getInstance().write(Log.WARN, tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        // Log.getStackTraceString returns an empty string for a null throwable, so the text then
        // ends in a bare newline.
        TraceManager.getInstance().write(Log.WARN, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void error(String tag, String message) {
        TraceManager.getInstance().write(Log.ERROR, tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        TraceManager.getInstance().write(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void exception(String tag, Throwable throwable) {
        // With an empty message the written text starts with the newline, followed by the trace.
        error(tag, "", throwable);
    }
}
