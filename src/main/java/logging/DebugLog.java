/*
 * Wraps TraceManager for debug-priority lines and android.os.Trace for system trace sections. The
 * indent lives in a ThreadLocal, so nested scopes on one thread never shift lines written by
 * another. pushScope and popScope should be balanced per thread, as should beginSection and
 * endSection.
 */
package logging;

import android.os.Trace;
import android.util.Log;

import java.util.Locale;

import app.logging.TraceManager;

/**
 * Debug traces tagged with the writing object's class. Lines written inside pushScope/popScope are
 * indented by the scope depth of their thread; beginSection/endSection mark a system trace section.
 */
public final class DebugLog {
    /**
     * Every thread starts with no indent, and each pushScope adds two spaces.
     */
    private static final ThreadLocal<String> indent = ThreadLocal.withInitial(() -> "");

    private DebugLog() {
    }

    public static void trace(Object source, String format, Object... args) {
        // Locale.US keeps number formatting, such as the decimal separator, the same on every
        // device.
        debug(source, String.format(Locale.US, format, args));
    }

    public static void debug(Object source, String message) {
        // Strips the package from the tag: "a.b.Foo" gives "Foo". A name without a dot is kept
        // whole, because lastIndexOf returns -1.
        String name = source.getClass().getName();
        TraceManager.getInstance().write(Log.DEBUG, name.substring(name.lastIndexOf('.') + 1), indent.get() + message);
    }

    public static void pushScope() {
        indent.set(indent.get() + "  ");
    }

    public static void popScope() {
        String current = indent.get();
        // Removing at most two characters keeps an extra pop at an empty indent instead of
        // throwing.
        indent.set(current.substring(Math.min(2, current.length())));
    }

    public static void beginSection() {
        Trace.beginSection("MobileVoip");
    }

    public static void endSection() {
        Trace.endSection();
    }
}
