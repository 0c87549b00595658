/*
 * Plays fixed call tones through one ToneGenerator on the voice call stream, and the phone's
 * ringtone through a Ringtone kept between startRinging and stopRinging.
 */
package app.communication;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/** Call progress tones and the ringing of incoming sessions. */
public class ToneController {
    private final Context context;
    private final ToneGenerator tones;
    private Ringtone ringtone;

    public ToneController(Context context) {
        this.context = context;
        // 80 on ToneGenerator's volume scale of 0 to 100.
        tones = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
    }

    public void playBusy() {
        // Lengths are in milliseconds: 3000 here, 300 for the end tone, 1000 for the error tone.
        tones.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public void playEnd() {
        tones.startTone(ToneGenerator.TONE_PROP_PROMPT, 300);
    }

    public void playError() {
        tones.startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
    }

    /** Plays until stopRingback. */
    public void startRingback() {
        tones.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopRingback() {
        // stopTone stops whatever this generator plays, so it also cuts a busy, end or error tone.
        tones.stopTone();
    }

    /** The phone's default ringtone; silent when none is set. */
    public synchronized void startRinging() {
        // Stopping first keeps at most one ringtone playing, since overwriting the field would
        // otherwise lose the older one.
        stopRinging();
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null)
            ringtone.play();
    }

    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
