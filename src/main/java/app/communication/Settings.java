/*
 * Wraps one private SharedPreferences file named "settings" with typed getters and setters, and
 * names countries by numeric code. Writes use apply, so later reads see them at once while storage
 * is updated in the background.
 */
package app.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.Region;

import java.util.Locale;

/** The app's stored settings (SharedPreferences). */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The country for an ISO 3166 numeric code, named in the device language; null when the code
     * is no country.
     */
    public CountryInfo getCountryInfo(int iso3166Numeric) {
        try {
            // Region accepts UN M.49 numbers, so groupings such as 150 (Europe) are found but are
            // not TERRITORY and give null; unknown numbers throw and end in the catch.
            Region region = Region.getInstance(iso3166Numeric);
            if (region.getType() != Region.RegionType.TERRITORY)
                return null;
            // The region code becomes a locale: 528 gives "NL", shown as "Netherlands" on an
            // English device.
            return new CountryInfo(new Locale("", region.toString()).getDisplayCountry());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static class CountryInfo {
        public final String name;

        public CountryInfo(String name) {
            this.name = name;
        }
    }
}
