// Stand-in for the VoIP engine's app-to-app sessions (the maker's native library); a session can be ended once, nothing is sent.
package JavaVoipCommonCodebaseItf.P2P;

import java.util.HashSet;
import java.util.Set;

public class P2P {
    private static final P2P instance = new P2P();
    private final Set<Integer> endedSessions = new HashSet<>();
    private IP2P callback;

    public static P2P getInstance() {
        return instance;
    }

    public void SetCallback(IP2P listener) {
        callback = listener;
    }

    public IP2P GetCallback() {
        return callback;
    }

    public int EndSession(int reference, String information) {
        return endedSessions.add(reference) ? 0 : 1;
    }

    public int EndSession(int reference, IP2P.CallResult result, String information) {
        return EndSession(reference, information);
    }
}
