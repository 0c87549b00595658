/*
 * Robolectric tests of the in-call screen reached through AppTestBase.dial. They cover speaker
 * routing on headset plug events, the proximity sensor hiding the window, quality broadcasts
 * driving the stars and text, mute toggling and the DTMF keypad. Each helper that clicks or
 * broadcasts then idles the main looper, so assertions see the handled result.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.debugsettings.MicPermissionScreen;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.WebCallDirect.R;

/** J14 the call screen during a call. */
public class ActiveCallScreenTest extends AppTestBase {
    /**
     * Set by dial at the start of every test.
     */
    private CallActivity call;

    private AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    private AudioState state() {
        return app.mediaController.getAudioState();
    }

    private void click(int id) {
        call.findViewById(id).performClick();
        idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * plugState -1 sends nothing and only checks, while 0 and 1 go in the ACTION_HEADSET_PLUG
     * "state" extra. The expected speaker state is checked in three places: the media controller's
     * audio state, the AudioManager and the speaker button's selection.
     */
    private void plug(int plugState, boolean speakerOn) {
        if (plugState >= 0) {
            send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugState));
        }
        assertEquals(speakerOn, state().speakerOn);
        assertEquals(speakerOn, audio().isSpeakerphoneOn());
        assertEquals(speakerOn, call.findViewById(R.id.imagebuttonspeaker).isSelected());
    }

    /** J14 headset plug: speaker off unless headset and speaker were both in use. */
    @Test
    public void headsetPlugRoutesAudioAwayFromTheSpeaker() {
        // Trace: speaker on, then plugging the headset in turns it off. Speaker switched on again
        // with the headset in stays on through a repeated plug-in and an unplug; after that, a new
        // plug-in turns it off.
        call = dial("+442071230141");
        click(R.id.imagebuttonspeaker);
        plug(-1, true);
        plug(1, false);
        click(R.id.imagebuttonspeaker);
        plug(-1, true);
        plug(1, true);
        plug(0, true);
        plug(1, false);
    }

    /** J14 proximity: near hides the screen, far shows it. */
    @Test
    public void proximitySensorHidesAndShowsTheScreen() {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, the test expects a reading of 1 to count as near and hide the
        // decor view, and a reading of 5 to count as far and show it.
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        // The sensor is added before dialing, so it is present when the call screen starts.
        call = dial("+442071230142");

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {1f}).build());
        idle();
        assertEquals(View.INVISIBLE, call.getWindow().getDecorView().getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        idle();
        assertEquals(View.VISIBLE, call.getWindow().getDecorView().getVisibility());
    }

    /** J14 quality: 0..10 gives 1..5 stars, others keep them; call text wins. */
    @Test
    public void qualityBroadcastSetsStarsAndText() {
        call = dial("+442071230143");
        RatingBar stars = call.findViewById(R.id.call_quality_value);
        TextView text = call.findViewById(R.id.call_quality_text);
        // action is the broadcast action, and value is the prefix of its extra keys.
        String action = "finerae.MobileVoip.BroadcastId.QUALITY", value = "solredor.MobileVoip.Value.";

        // Network text alone gives one star and leaves the call text hidden.
        send(new Intent(action).putExtra(value + "NETWORK_QUALITY_STRING", "network"));
        assertTrue(stars.getRating() == 1f && !text.isShown());
        // Quality 7 is expected to give 4 stars, and the call text is shown and wins over the
        // network text.
        send(new Intent(action).putExtra(value + "QUALITY_INT", 7)
                .putExtra(value + "CALL_QUALITY_STRING", "call"));
        assertTrue(stars.getRating() == 4f && text.isShown() && text.getText().toString().equals("call"));
        // 11 is outside 0..10, so the rating stays at 4.
        send(new Intent(action).putExtra(value + "QUALITY_INT", 11));
        assertEquals(4f, stars.getRating(), 0f);
    }

    /** J14 microphone toggles mute (no volume: mic screen); keypad digits reach the field. */
    @Test
    public void microphoneToggleAndDtmfKeypad() {
        call = dial("+442071230144");
        // Stream volume is above zero here; at the end, volume 0 makes the microphone button open
        // MicPermissionScreen instead.
        shadowOf(audio()).setStreamVolume(7);
        click(R.id.imagebuttonmicrophone);
        assertTrue(state().microphoneOn && audio().isMicrophoneMute());
        assertTrue(call.findViewById(R.id.imagebuttonmicrophone).isSelected());
        click(R.id.imagebuttonmicrophone);
        assertFalse(state().microphoneOn || audio().isMicrophoneMute());

        click(R.id.imagebuttondialer2);
        assertTrue(call.findViewById(R.id.dtmf_pane).isShown() && !call.findViewById(R.id.callinfo).isShown());
        click(R.id.imagebutton1);
        click(R.id.imagebutton2);
        click(R.id.imagebuttonpound);
        // Keypad digits append to the dialed number in the same field.
        assertEquals("+44207123014412#", ((EditText) call.findViewById(R.id.number_or_name)).getText().toString());

        shadowOf(audio()).setStreamVolume(0);
        click(R.id.imagebuttonmicrophone);
        // The opened screen is checked through the class name of the fragment in the main pane.
        assertEquals(MicPermissionScreen.class.getName(), call.getCurrentFragmentName());
    }
}
