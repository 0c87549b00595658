// Stand-in for the VoIP engine's call-back (phone-to-phone) control (the maker's native library); keeps the running calls, rings no phone.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import java.util.HashMap;
import java.util.Map;

public class Phone2PhoneControl {
    private static final Phone2PhoneControl instance = new Phone2PhoneControl();
    private final Map<Integer, IPhone2PhoneControl.CallInformation> calls = new HashMap<>();
    private int lastReference;
    private IPhone2PhoneControl callback;

    public static Phone2PhoneControl getInstance() {
        return instance;
    }

    public void SetCallback(IPhone2PhoneControl listener) {
        callback = listener;
    }

    public IPhone2PhoneControl GetCallback() {
        return callback;
    }

    public int StartCall(int[] reference, String aNumber, String bNumber) {
        if (aNumber == null || aNumber.isEmpty() || bNumber == null || bNumber.isEmpty()) {
            return 1;
        }
        reference[0] = ++lastReference;
        calls.put(reference[0], new IPhone2PhoneControl.CallInformation(aNumber, bNumber));
        return 0;
    }

    public int EndCall(int reference) {
        return calls.remove(reference) != null ? 0 : 1;
    }

    public IPhone2PhoneControl.CallInformation GetInformation(int reference) {
        return calls.get(reference);
    }
}
