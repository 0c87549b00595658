/*
 * A process-wide singleton holding one deadline in epoch milliseconds, guarded by its own lock.
 * block overwrites any earlier deadline, and unblock sets the deadline to zero.
 */
package logging;

/**
 * Holds back contact enrichment while a call runs: block(minutes) blocks it, at most for the
 * given time; unblock() lifts the block.
 */
public class EnrichmentControl {
    private static final EnrichmentControl instance = new EnrichmentControl();
    private long blockedUntil;

    public static EnrichmentControl getInstance() {
        return instance;
    }

    public synchronized void block(int minutes) {
        // The long constant makes the multiplication 64-bit, so 30 minutes adds 1,800,000 ms
        // without int overflow.
        blockedUntil = System.currentTimeMillis() + minutes * 60000L;
    }

    public synchronized void unblock() {
        blockedUntil = 0;
    }
}
