// Stand-in for the VoIP engine's SMS callbacks (the maker's native library): the server's answer to a sent SMS.
package JavaVoipCommonCodebaseItf.Sms;

public interface ISms {
    enum SmsResult { Success, BalanceTooLow, Failed }

    void ISmsResult(int systemReference, SmsResult smsResult, String result);
}
