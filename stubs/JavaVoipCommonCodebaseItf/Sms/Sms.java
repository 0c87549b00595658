// Stand-in for the VoIP engine's SMS service (the maker's native library); counts what was sent per number, delivers nothing.
package JavaVoipCommonCodebaseItf.Sms;

import java.util.HashMap;
import java.util.Map;

public class Sms {
    private static final Sms instance = new Sms();
    private final Map<String, Integer> sentPerNumber = new HashMap<>();
    private int lastReference;
    private ISms callback;

    public static Sms getInstance() {
        return instance;
    }

    public void SetCallback(ISms listener) {
        callback = listener;
    }

    public ISms GetCallback() {
        return callback;
    }

    public int SendSms(int[] reference, String number, String text) {
        if (number == null || number.isEmpty()) {
            return 1;
        }
        reference[0] = ++lastReference;
        sentPerNumber.merge(number, 1, Integer::sum);
        return 0;
    }

    public void SmsInfo(String number, int[] sent, int[] received, int[] failed, int[] pending) {
        sent[0] = sentPerNumber.getOrDefault(number, 0);
        received[0] = 0;
        failed[0] = 0;
        pending[0] = 0;
    }
}
