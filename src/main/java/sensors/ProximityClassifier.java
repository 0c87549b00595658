/*
 * Stateless: classify maps one sensor event to an Action, and returns none for events from another
 * sensor type or with no values.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Turns a proximity sensor reading into what the call screen should do: something near (closer
 * than the sensor's range, at most 5 cm) hides the screen, nothing near shows it.
 */
public final class ProximityClassifier {

    public enum Action {
        Show,
        Hide,
        none
    }

    private ProximityClassifier() {
    }

    public static Action classify(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY || event.values.length == 0) {
            return Action.none;
        }
        float distance = event.values[0];
        // The threshold is the smaller of the sensor range and 5. With a range of 8, a reading
        // below 5 hides. With a range of 1, only readings below 1 hide, so a reading of 1 shows.
        return distance < Math.min(event.sensor.getMaximumRange(), 5f) ? Action.Hide : Action.Show;
    }
}
