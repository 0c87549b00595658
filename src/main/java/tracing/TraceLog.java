/*
 * Static trace helper that forwards each tag and message to AppLog at info level; it cannot be
 * instantiated.
 */
package tracing;

import logging.AppLog;

/**
 * Trace points of the app's flows, written to the app log.
 */
public final class TraceLog {
    private TraceLog() {
    }

    public static void log(String tag, String message) {
        AppLog.info(tag, message);
    }
}
