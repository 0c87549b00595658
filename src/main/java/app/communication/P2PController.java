/*
 * Keeps two volatile flags, media running and simulated UDP disruption, so a change made on one
 * thread is seen by others, and logs every change; start, stop and setUdpDisrupted may be called
 * repeatedly and in any order.
 */
package app.communication;

import logging.AppLog;

/**
 * Tracks whether a session's media runs and whether UDP is (simulated as) disrupted.
 */
public class P2PController {
    volatile boolean running;
    volatile boolean udpDisrupted;

    public P2PController() {
    }

    public void start() {
        running = true;
        AppLog.info("P2P", "media started");
    }

    public void stop() {
        running = false;
        AppLog.info("P2P", "media stopped");
    }

    public void setUdpDisrupted(boolean disrupted) {
        udpDisrupted = disrupted;
        AppLog.info("P2P", "udp disrupted: " + disrupted);
    }
}
