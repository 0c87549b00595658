// Stand-in for the VoIP engine's local access service (the maker's native library); keeps its settings and open requests, asks no server.
package JavaVoipCommonCodebaseItf.LocalAccess;

import android.icu.util.Region;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LocalAccess {
    private static final LocalAccess instance = new LocalAccess();
    private final Set<Integer> requests = new HashSet<>();
    private int lastReference;
    private ILocalAccess callback;
    private boolean wizardCompleted;
    private String ownNumber = "";
    private int simOperatorCode = -1;
    private String lastRequestedNumber;

    public static LocalAccess getInstance() {
        return instance;
    }

    public void SetCallback(ILocalAccess listener) {
        callback = listener;
    }

    public ILocalAccess GetCallback() {
        return callback;
    }

    public void SetSIMImsiOperatorCode(int operatorCode) {
        simOperatorCode = operatorCode;
    }

    public boolean GetWizardCompleted() {
        return wizardCompleted;
    }

    public void SetWizardCompleted() {
        wizardCompleted = true;
    }

    public void SetOwnNumber(String number) {
        ownNumber = number;
    }

    public String GetOwnNumber() {
        return ownNumber;
    }

    /** ISO 3166 numeric code of the last requested number's country (read in the own number's country), 0 if unknown. */
    public int GetCallIsoCountryCode() {
        return numericCode(regionOf(lastRequestedNumber, homeRegion()));
    }

    /**
     * ISO 3166 numeric code of the SIM's country, 0 if unknown. No library at hand maps an operator code's MCC to a
     * country, so with a SIM present this is the country of the SIM's own number.
     */
    public int GetSIMIsoCountryCode() {
        return simOperatorCode > 0 ? numericCode(homeRegion()) : 0;
    }

    public int CancelRequest(int reference) {
        return requests.remove(reference) ? 0 : 1;
    }

    public int RequestLocalAccessNumber(int[] reference, String number, int sim, int operatorCode) {
        simOperatorCode = operatorCode;
        if (number == null || number.isEmpty()) {
            return 9000;
        }
        lastRequestedNumber = number;
        reference[0] = ++lastReference;
        requests.add(reference[0]);
        return 0;
    }

    /** The own number's country; a number without a country code is read in the phone's locale country. */
    private String homeRegion() {
        return regionOf(ownNumber, Locale.getDefault().getCountry());
    }

    private static int numericCode(String region) {
        return region == null ? 0 : Region.getInstance(region).getNumericCode();
    }

    private static String regionOf(String number, String defaultRegion) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.getRegionCodeForNumber(util.parse(number, defaultRegion));
        } catch (NumberParseException e) {
            return null;
        }
    }
}
