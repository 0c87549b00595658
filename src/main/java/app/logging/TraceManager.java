/*
 * One shared TraceManager writes each line to LogCat on the calling thread, and to a file and a
 * UDP host through a single daemon thread, so those outputs keep the order of write calls. The
 * apply methods copy the settings into volatile fields. write reads them once per line, so a
 * queued line keeps the outputs chosen when it was written.
 */
package app.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.communication.Settings;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Sends log lines to the trace outputs the debug settings enable: LogCat (on unless switched off),
 * a file in the app's files folder, and UDP datagrams to NetworkTraces_IP:NetworkTraces_port.
 * The settings are read on the first line written once they exist, and again by each apply call.
 * File and network output run on one background thread, in order.
 */
public class TraceManager {
    private static TraceManager instance;

    private final ExecutorService output = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TraceOutput");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by any apply call, so calling just one of them early stops write from loading the other
     * outputs' settings itself.
     */
    private volatile boolean applied;
    private volatile boolean logCat = true;
    private volatile File file;
    private volatile String host;
    private volatile int port;
    /**
     * Used only on the output thread, so it needs no lock; it is made for the first network line
     * and then reused.
     */
    private DatagramSocket socket;

    public static synchronized TraceManager getInstance() {
        if (instance == null) {
            instance = new TraceManager();
        }
        return instance;
    }

    private static Settings settings() {
        MobileApplication app = MobileApplication.instance;
        return (app instanceof MobileVoipApplication) ? ((MobileVoipApplication) app).settings : null;
    }

    public void applyLogCatTrace() {
        logCat = settings().getBoolean("LogCatTraces_enabled", true);
        applied = true;
    }

    public void applyFileTrace() {
        // Lines are appended to trace.log across runs; nothing here clears the file.
        file = settings().getBoolean("FileTraces_enabled", false) ? new File(MobileApplication.instance.getFilesDir(), "trace.log") : null;
        applied = true;
    }

    public void applyNetworkTrace() {
        Settings settings = settings();
        port = settings.getInt("NetworkTraces_port", 7600);
        String ip = settings.getString("NetworkTraces_IP", "");
        // Network output needs both the switch and a non-empty address; the port defaults to 7600.
        host = (settings.getBoolean("NetworkTraces_enabled", false) && !ip.isEmpty()) ? ip : null;
        applied = true;
    }

    /** Writes one line; priority is an android.util.Log level. */
    public void write(int priority, String tag, String message) {
        // Until the app's settings exist, the defaults hold: LogCat on, no file, no network.
        if (!applied && settings() != null) {
            applyLogCatTrace();
            applyFileTrace();
            applyNetworkTrace();
        }
        if (logCat) {
            Log.println(priority, tag, message);
        }
        final File toFile = file;
        final String toHost = host;
        final int toPort = port;
        if (toFile == null && toHost == null) {
            return;
        }
        // The Log level indexes the letter string, so Log.WARN (5) gives 'W'; the line holds date,
        // time with milliseconds, that letter, tag and message.
        final String line = String.format(Locale.US, "%tF %<tT.%<tL %c/%s: %s\n", new Date(), "  VDIWEA".charAt(priority), tag, message);
        output.execute(() -> {
            try {
                if (toFile != null) {
                    try (Writer writer = new FileWriter(toFile, true)) {
                        writer.write(line);
                    }
                }
                if (toHost != null) {
                    if (socket == null) {
                        socket = new DatagramSocket();
                    }
                    byte[] data = line.getBytes(StandardCharsets.UTF_8);
                    // The host name is resolved for every line, on the output thread rather than
                    // the caller's.
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(toHost), toPort));
                }
            } catch (Exception e) {
                // A failure drops only this line, and the next queued line is tried as usual.
                Log.w("TraceManager", "Trace output failed: " + e);
            }
        });
    }
}
