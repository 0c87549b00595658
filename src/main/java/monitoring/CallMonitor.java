/*
 * Process-wide singleton holding one period start in epoch milliseconds. It is set when the class
 * loads and moved to the current time by each reset.
 */
package monitoring;

/**
 * Marks the start of the current call monitoring period; the UDP disruption test resets it when
 * a call ends.
 */
public class CallMonitor {
    private static final CallMonitor instance = new CallMonitor();
    private long periodStart = System.currentTimeMillis();

    public static CallMonitor getInstance() {
        return instance;
    }

    public synchronized void reset() {
        periodStart = System.currentTimeMillis();
    }
}
