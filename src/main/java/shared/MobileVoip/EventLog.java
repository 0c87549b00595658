/*
 * A process-wide, bounded event list shared through the static instance field. log and getEntries
 * both lock the object, so events can be logged from any thread. Readers get a snapshot that later
 * logging leaves unchanged.
 */
package shared.MobileVoip;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's event list, kept in memory (the newest 1000 events) for the debug event screen.
 */
public class EventLog {

    public enum Category {
        Phone,
        VCCB,
        User,
        VoipOut,
        Connectivity,
        P2P
    }

    public static class Entry {
        public final Date time;
        public final Category category;
        public final String text;

        Entry(Date time, Category category, String text) {
            this.time = time;
            this.category = category;
            this.text = text;
        }

        @Override
        public String toString() {
            // %tT prints a 24-hour hour:minute:second, for example "14:05:09 Phone: text".
            return String.format(Locale.US, "%tT %s: %s", time, category, text);
        }
    }

    public static final EventLog instance = new EventLog();

    private final List<Entry> entries = new ArrayList<>();

    public synchronized void log(Category category, String text) {
        // At the cap the oldest entry is dropped before the add, so the size never exceeds 1000.
        // Removing index 0 shifts every element.
        if (entries.size() == 1000) {
            entries.remove(0);
        }
        entries.add(new Entry(new Date(), category, text));
    }

    /** A copy of the events, oldest first. */
    public synchronized List<Entry> getEntries() {
        return new ArrayList<>(entries);
    }
}
