/*
 * Reads call audio state from two sources: the platform AudioManager for live stream volumes, and
 * the private "audio_settings" preference file for the proximity switch. Each getInstance call
 * builds a new object around the running application's context. MobileApplication.instance must
 * therefore already be set. The object holds no state beyond the two handles.
 */
package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * What the device's audio is set to: the volume of a stream and whether the proximity sensor
 * turns the screen off during calls (on unless the preference says otherwise).
 */
public class AudioDeviceSettings {
    private final SharedPreferences preferences;
    private final AudioManager audioManager;

    private AudioDeviceSettings(Context context) {
        preferences = context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The settings of the running application; they are kept in its preferences, not here. */
    public static AudioDeviceSettings getInstance() {
        return new AudioDeviceSettings(MobileApplication.instance);
    }

    /**
     * The volume of the call stream (voiceCall true) or the media stream as a percent of its
     * range, or -1 when the stream has no range.
     */
    public int getVolume(boolean voiceCall) {
        int stream = voiceCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int max = audioManager.getStreamMaxVolume(stream);
        // Integer division truncates, so a stream at level 5 of 7 gives 500 / 7 = 71 percent.
        // Checking max first avoids dividing by zero.
        return max > 0 ? audioManager.getStreamVolume(stream) * 100 / max : -1;
    }

    /**
     * Returns true while the key has never been written, so proximity handling starts enabled.
     */
    public boolean isProximityEnabled() {
        return preferences.getBoolean("ProximityEnabled", true);
    }
}
