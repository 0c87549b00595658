// Stand-in for the app's analytics services; events are kept in memory, nothing is sent.
package analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analytics {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void trackEvent(String category, String action, String label, long value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }

    public void logEvent(String event, String value) {
        events.add(event + "/" + value);
    }

    /** Each event as its fields joined by "/", in order. */
    public List<String> getEvents() {
        return events;
    }
}
