/*
 * Drives local access in two ways: through startLocalAccessIfAllowed on the control, and through
 * the engine's ILocalAccess callbacks invoked directly as the server. Results are observed through
 * the current fragment, toasts, dialogs, permission requests and started ACTION_CALL intents. Log
 * entries in the shared EventLog are counted by prefix. installPhoneApp registers a fake dialer so
 * that a result can turn into a GSM call. The last test runs under an application that grants
 * READ_PHONE_STATE and sets the shadow phone to ringing before startup. It then steps the phone
 * state to see which call ends on which idle.
 */
package app.communication;

import static JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess.ELocalAccessResult.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import account.LoginFragment;
import screens.WizardFragment;
import shared.MobileVoip.EventLog;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/** J9 local access (wizard, request, results) and J10 auto verification. */
public class LocalAccessTest extends AppTestBase {
    /**
     * The engine's callback, called here in the server's place; each result names a request id and
     * the access number.
     */
    private final ILocalAccess server = LocalAccess.getInstance().GetCallback();

    /** READ_PHONE_STATE granted and a GSM call ringing at start (listen() calls back at once; idle would throw). */
    public static class PhoneStateGranted extends MobileVoipApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
            super.onCreate();
        }
    }

    // J9: nothing while logged off; the wizard comes first and Done requests; later requests go straight; "" fails.
    @Test
    public void wizardFirstThenRequestsGoStraight() {
        // Launched but not signed in: the request only opens the login screen and logs nothing.
        MainActivity activity = launch();
        control.startLocalAccessIfAllowed(activity, "+31207000001", "Bob");
        idle();
        assertEquals(LoginFragment.class.getName(), activity.getCurrentFragmentName());
        assertEquals(0, count("LocalAccess to +31207000001"));

        activity = signIn();
        // The wizard step runs only while the engine reports it unfinished. Once it is done,
        // requests skip the wizard, so the branch may be skipped entirely.
        if (!LocalAccess.getInstance().GetWizardCompleted()) {
            control.startLocalAccessIfAllowed(activity, "+31207000002", "Bob");
            idle();
            assertEquals(WizardFragment.class.getName(), activity.getCurrentFragmentName());
            assertEquals(0, count("LocalAccess to +31207000002"));
            // Done sends the request that was held back, which is logged exactly once.
            activity.findViewById(R.id.wizard_done).performClick();
            idle();
            assertEquals(1, count("LocalAccess to +31207000002"));
        }
        control.startLocalAccessIfAllowed(activity, "+31207000003", "Carol");
        idle();
        assertEquals(1, count("LocalAccess to +31207000003"));
        // The requested number is also kept in the activity's own preferences.
        assertEquals("+31207000003", activity.getPreferences(0).getString("ActiveLocalAccessNumber", null));

        // An empty number fails with a toast and never reaches the server.
        control.startLocalAccessIfAllowed(activity, "", "Carol");
        idle();
        assertEquals(app.getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), toast());
    }

    // J9 result ok: no phone app -> toast; no CALL_PHONE -> permission request 7; granted -> GSM call to the number.
    @Test
    public void resultOkDialsWithPhoneAppAndPermission() {
        ShadowActivity activity = shadowOf(launch());
        // No activity handles ACTION_CALL yet, so an ok result can only toast.
        server.ILocalAccessResultOk(1, "+31207000011");
        idle();
        assertEquals(app.getString(R.string.AppUserControl_StartCallFailed), toast());

        installPhoneApp();
        server.ILocalAccessResultOk(2, "+31207000012");
        // With a phone app but without CALL_PHONE, permission request code 7 is made and no call
        // intent is started.
        assertEquals(7, activity.getLastRequestedPermission().requestCode);
        assertNull(dialed());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        server.ILocalAccessResultOk(3, "+31207000013");
        assertEquals("tel:+31207000013", dialed());
    }

    // J9 result error: one message per result group; low balance offers credit instead of a toast.
    @Test
    public void resultErrorShowsTheMessageOfItsGroup() {
        launch();
        // Both arrays are paired by index: results[i] must produce the toast messages[i].
        ILocalAccess.ELocalAccessResult[] results = {AllGeoNumbersInUseForThisSource, QueryServerTimeout, ConditionRed,
                DestinationNotSupported, GeoNumberNotRecognized, NoGeoNumberForThisArea, ServiceNotAllowdForThisLabel};
        int[] messages = {R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource,
                R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred, R.string.AppCommunicationControl_LocalAccessMessageBlocked,
                R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported, R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber,
                R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber, R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel};
        for (int i = 0; i < results.length; i++) {
            // The result's name is the assertion message, so a failure shows which group went
            // wrong.
            server.ILocalAccessResultError(4, results[i], "");
            idle();
            assertEquals(results[i].name(), app.getString(messages[i]), toast());
        }
        // LowBalance offers the buy-credit dialog. The toast still holds the previous message,
        // which shows that no new toast was made.
        server.ILocalAccessResultError(5, LowBalance, "");
        idle();
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle());
        assertEquals(app.getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel), toast());
    }

    // J10 (+J9 end): the GSM call going idle ends the local access call first, the auto verify call on the next idle.
    @Test
    @Config(application = PhoneStateGranted.class)
    public void autoVerifyCallEndsWhenTheGsmCallGoesIdle() {
        launch();
        installPhoneApp();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        server.ILocalAccessResultOk(6, "+31207000022");
        // The auto verification call is dialled like any other, and dialed() returns the newest
        // ACTION_CALL.
        control.startAutoVerificationCall("+31207000023");
        assertEquals("tel:+31207000023", dialed());

        // Counts are taken relative to this baseline because EventLog.instance may already hold
        // entries.
        long ended = count("Local access call ended");
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Offhook then idle ends the local access call only; the auto verify call is still
        // running.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ended + 1, count("Local access call ended"));
        assertEquals(0, count("Auto verify call to +31207000023 ended"));
        // Only after further idle reports is the auto verify call logged as ended, and the local
        // access end is not logged a second time.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, count("Auto verify call to +31207000023 ended"));
        assertEquals(ended + 1, count("Local access call ended"));
    }

    /**
     * Registers an activity with an ACTION_CALL, DEFAULT and tel filter, so the package manager
     * resolves a phone app. The checked exception from the shadow is turned into an
     * AssertionError.
     */
    private void installPhoneApp() {
        ComponentName phone = new ComponentName("other.phone", "other.phone.Dialer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The newest GSM call started since the last look (newest comes first), or null. */
    private String dialed() {
        String number = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (number == null && Intent.ACTION_CALL.equals(i.getAction()))
                number = i.getDataString();
        return number;
    }

    /**
     * Counts shared EventLog entries whose text starts with the prefix.
     */
    private static long count(String prefix) {
        return EventLog.instance.getEntries().stream().filter(e -> e.text.startsWith(prefix)).count();
    }
}
