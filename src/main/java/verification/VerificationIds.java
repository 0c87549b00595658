/*
 * Supplies installation ids from the private "verification" preferences. The first getIds call
 * generates a random UUID and stores it, and later calls return that same value as the only list
 * entry.
 */
package verification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The ids that identify this installation for verification. One id is made on first use and kept.
 */
public class VerificationIds {
    private final SharedPreferences preferences;

    public VerificationIds(Context context) {
        preferences = context.getSharedPreferences("verification", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getIds() {
        String id = preferences.getString("AppId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences hold the id at
            // once, so a second call in the same process returns it.
            preferences.edit().putString("AppId", id).apply();
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }
}
