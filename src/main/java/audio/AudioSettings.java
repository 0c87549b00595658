/*
 * Stores and reads the call audio choices in the same "audio_settings" preference file that
 * AudioDeviceSettings uses, so both classes see each other's keys. Writes go through apply(),
 * which updates the in-memory preferences at once and writes them to disk asynchronously. Each
 * getInstance call wraps the running application's context anew, so MobileApplication.instance
 * must already be set.
 */
package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import shared.MobileVoip.MobileApplication;

/**
 * The call audio settings, kept in the app's preferences. Audio method: -1 unknown, 0 Java,
 * 1 OpenSL ES. Echo canceller: -1 off, 0 the engine's, 1 the device's.
 */
public class AudioSettings {
    private final SharedPreferences preferences;
    private final AudioManager audioManager;

    private AudioSettings(Context context) {
        preferences = context.getSharedPreferences("audio_settings", Context.MODE_PRIVATE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The settings of the running application; they are kept in its preferences, not here. */
    public static AudioSettings getInstance() {
        return new AudioSettings(MobileApplication.instance);
    }

    /** Stores the last call volume the user set (percent of the stream's range). */
    public void setVolume(int volume) {
        preferences.edit().putInt("Volume", volume).apply();
    }

    /** The AudioManager mode calls run in. */
    public int getMode() {
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    /** The speaker can be switched only when the device also has an earpiece to switch to. */
    public boolean isSpeakerAllowed() {
        // Only output devices are scanned. The first built-in earpiece ends the loop with true; a
        // device list without one returns false.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                return true;
            }
        }
        return false;
    }

    public int getAudioMethod() {
        // Gives -1 (unknown) until setAudioMethod has stored a choice.
        return preferences.getInt("AudioMethod", -1);
    }

    public void setAudioMethod(int method) {
        preferences.edit().putInt("AudioMethod", method).apply();
    }

    public int getEchoCanceller() {
        // Gives 0, the engine's canceller, when nothing has been stored.
        return preferences.getInt("EchoCanceller", 0);
    }

    public void setEchoCanceller(int echoCanceller) {
        preferences.edit().putInt("EchoCanceller", echoCanceller).apply();
    }
}
