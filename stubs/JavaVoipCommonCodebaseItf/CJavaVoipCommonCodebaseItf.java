// Stand-in for the VoIP engine's entry object (the maker's native library); its test function plays a beep on the call audio stream.
package JavaVoipCommonCodebaseItf;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class CJavaVoipCommonCodebaseItf {
    private static final CJavaVoipCommonCodebaseItf instance = new CJavaVoipCommonCodebaseItf();
    private ToneGenerator toneGenerator;

    public static CJavaVoipCommonCodebaseItf getInstance() {
        return instance;
    }

    public void TestFunction() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
    }
}
