// Stand-in for the VoIP engine's call control (the maker's native library); keeps the running calls, places no real call.
package JavaVoipCommonCodebaseItf.CallControl;

import java.util.HashSet;
import java.util.Set;

import JavaVoipCommonCodebaseItf.Media.Media;

public class CallControl {
    private static final CallControl instance = new CallControl();
    private final Set<Integer> calls = new HashSet<>();
    private int lastReference;
    private ICallControl callback;
    private Media.TCodec enforcedCodec;

    public static CallControl getInstance() {
        return instance;
    }

    public void SetCallback(ICallControl listener) {
        callback = listener;
    }

    public ICallControl GetCallback() {
        return callback;
    }

    public int StartCall(int[] reference, String number) {
        if (number == null || number.isEmpty()) {
            return 1;
        }
        reference[0] = ++lastReference;
        calls.add(reference[0]);
        return 0;
    }

    public int EndCall(int reference) {
        return calls.remove(reference) ? 0 : 1;
    }

    public int SendDtmf(int reference, String dtmf) {
        return calls.contains(reference) ? 0 : 1;
    }

    public void AudioDeviceStopped(int reference, String error) {
        calls.remove(reference);
    }

    public Media.TCodec GetEnforcedCodec() {
        return enforcedCodec;
    }

    public void SetEnforcedCodec(Media.TCodec codec) {
        enforcedCodec = codec;
    }

    public void ResetEnforcedCodec() {
        enforcedCodec = null;
    }
}
