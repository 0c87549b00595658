/*
 * Acts as the server by calling the engine's Charge callback directly, then reads the formatted
 * texts back from the control and from the CHARGE broadcast. The amounts pass in as whole
 * millionths of the currency unit and come out with a currency symbol taken from the default
 * locale. Tests switch Locale.setDefault, so the field captured at construction restores it after
 * each test. A last test turns a dialled number and the shadow SIM operator into country names.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.CallControl.ICallControl;

/** J12 charge texts (currency symbol, 3-7 decimals) and the call's and SIM's country names. */
public class ChargeFormatTest extends AppTestBase {
    /**
     * The engine's callback interface; calling it here plays the server's part.
     */
    private final ICallControl server = CallControl.getInstance().GetCallback();
    /**
     * Captured before any test changes it, because Locale.setDefault is global to the JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // J12: the Charge callback sets and broadcasts tariff and setup charge in euros (German decimal comma).
    @Test
    public void chargeCallbackFormatsTariffAndSetupWithTheEuroSign() {
        Locale.setDefault(Locale.GERMANY);
        // The second argument is the setup charge and the third the tariff, both in millionths.
        // 1234500 becomes 1,2345 and 50000 becomes 0,050, so trailing zeros are dropped but never
        // below three decimals.
        server.Charge(1, 50000L, 1234500L, 60);
        // reduce((a, b) -> b) keeps the latest CHARGE broadcast. get() fails if none was sent.
        Intent charge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "finerae.MobileVoip.BroadcastId.CHARGE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("\u20AC 1,2345|\u20AC 0,050", control.getChargeText() + "|" + control.getSetupCharge());
        assertEquals("\u20AC 1,2345|\u20AC 0,050", charge.getStringExtra("solredor.MobileVoip.Value.CHARGE") + "|"
                + charge.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"));
    }

    // J12: no currency gives no symbol and is looked up again; the first known one (dollar) is kept.
    @Test
    public void unknownCurrencyIsRetriedAndTheDollarSignIsKept() {
        // ENGLISH has no country and so no currency: the symbol is empty but the space before the
        // amount stays. 2000000 gives 2.000 and 1234567 gives 1.234567.
        Locale.setDefault(Locale.ENGLISH);
        assertEquals(" 1.234567| 2.000", charge(2000000L, 1234567L));
        // US supplies the dollar. After that, UK still prints "$", because the first currency
        // found is kept. 1 gives 0.000001 and 10 gives 0.00001.
        Locale.setDefault(Locale.US);
        assertEquals("$ 0.000001|$ 0.000", charge(0L, 1L));
        Locale.setDefault(Locale.UK);
        assertEquals("$ 100.000|$ 0.00001", charge(10L, 100000000L));
    }

    // J12: pound sign.
    @Test
    public void poundsInTheUk() {
        // UK is the first locale set in this test, so the pound is what gets used. 123 gives
        // 0.000123 and 99999 gives 0.099999.
        Locale.setDefault(Locale.UK);
        assertEquals("\u00A3 0.099999|\u00A3 0.000123", charge(123L, 99999L));
    }

    // J12: the requested number's and the SIM's country by name, "Unknown" for no country or no SIM.
    @Test
    public void callAndSimCountryNamesOrUnknown() {
        Locale.setDefault(Locale.US);
        app.userAccountControl.logOn("alice", "secret");
        control.setOwnNumber("+31201234567");
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // The SIM country is taken from this operator code. The empty code set below gives
        // "Unknown".
        shadowOf(phone).setSimOperator("20408");
        control.requestLocalAccess("+442071234567");
        assertEquals("United Kingdom|Netherlands", control.getCallCountryName() + "|" + control.getSimCountryName());
        shadowOf(phone).setSimOperator("");
        control.requestLocalAccess("+80012345678");
        assertEquals("Unknown|Unknown", control.getCallCountryName() + "|" + control.getSimCountryName());
    }

    /**
     * Sends a charge with call id 2 and a 60 passed as the last argument. Returns "tariff|setup"
     * exactly as the control formats them.
     */
    private String charge(long setup, long tariff) {
        server.Charge(2, setup, tariff, 60);
        return control.getChargeText() + "|" + control.getSetupCharge();
    }
}
