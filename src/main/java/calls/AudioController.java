/*
 * Switches the device audio into and out of a voice-call state around a call. onCallStarted and
 * onCallEnded must be paired. The first sets communication mode and requests focus; the second
 * returns to normal mode and abandons focus. Both use the one request object built in the
 * constructor, so the release matches the earlier request.
 */
package calls;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Puts the device audio into call mode while a call runs and holds the audio focus for it.
 */
public class AudioController {
    private final AudioManager audioManager;
    private final AudioFocusRequest focusRequest;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Transient gain takes focus for a limited time, so other apps lose it only temporarily.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
    }

    public void onCallStarted() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.requestAudioFocus(focusRequest);
    }

    public void onCallEnded() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocusRequest(focusRequest);
    }
}
