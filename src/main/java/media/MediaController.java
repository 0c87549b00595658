/*
 * Drives the speaker and microphone through AudioManager and records their state in one AudioState
 * object that callers can read. The constructor stores itself in a static field. getInstance
 * returns null until one is built, and afterwards the most recently built one.
 */
package media;

import android.content.Context;
import android.media.AudioManager;

import app.communication.AudioState;

/**
 * The call's speaker and microphone. AudioState.microphoneOn is the state of the mute button:
 * true mutes the microphone.
 */
public class MediaController {
    private static MediaController instance;

    private final AudioManager audioManager;
    private final AudioState audioState = new AudioState();

    public MediaController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    public static MediaController getInstance() {
        return instance;
    }

    public AudioState getAudioState() {
        return audioState;
    }

    /** Takes the call audio back to its defaults: earpiece, microphone open. */
    public void stop() {
        // Only the device is reset here; the audioState flags keep their values.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
    }

    public void toggleMicrophone() {
        // The stored flag is flipped first and then applied, so the device follows the new flag
        // value.
        audioState.microphoneOn = !audioState.microphoneOn;
        audioManager.setMicrophoneMute(audioState.microphoneOn);
    }

    public void toggleSpeaker() {
        audioState.speakerOn = !audioState.speakerOn;
        // setSpeakerRouting can also be called directly, which routes the audio without changing
        // the stored flag.
        setSpeakerRouting(audioState.speakerOn);
    }

    public void setSpeakerRouting(boolean speakerOn) {
        audioManager.setSpeakerphoneOn(speakerOn);
    }
}
