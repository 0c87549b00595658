/*
 * Reads feature switches from Settings, using each enum constant's name as the key.
 */
package app.communication;

/** Features switched on or off for this app; every feature is on unless the settings turn it off. */
public class Preferences {
    public enum PreferenceKey { buy_credit, show_mobile_top_up, caller_id, show_SmallContactAvatars, show_LargeContactAvatars }

    private final Settings settings;

    public Preferences(Settings settings) {
        this.settings = settings;
    }

    public boolean isEnabled(PreferenceKey key) {
        // A key never stored counts as on; renaming a constant leaves its stored value
        // unreachable.
        return settings.getBoolean(key.name(), true);
    }
}
