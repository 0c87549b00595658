/*
 * Plays the server's side of VoIP calls by calling the registered ICallControl callback directly,
 * then checks what the app made of it: call state, tones recorded by ShadowToneGenerator, toasts,
 * dialogs and the newest row of its call history database. Calls start either through dial(),
 * which also brings up CallActivity, or straight on the control after signIn(). The last test
 * swaps in an application holding READ_PHONE_STATE and a TelephonyManager shadow that registers
 * listeners late, to check that a GSM call going off hook stops the VoIP call.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.WebCallDirect.R;

/** J4 VoIP call and J5 GSM off hook: the server's answers, the end button, end causes and the call log. */
public class VoipCallTest extends AppTestBase {
    /**
     * The callback the app registered on the CallControl singleton; calling its methods here acts
     * as the server reporting on a call.
     */
    private final ICallControl server = CallControl.getInstance().GetCallback();

    private int lastTone() {
        // The most recent tone is the last one recorded; with no tone played the list is empty and
        // get(-1) throws IndexOutOfBoundsException.
        return ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type();
    }

    /** The app's call history: number, type, charge of the newest entry. */
    private String lastLogEntry() {
        // Opens the database read-write (flag 0) and closes it and the cursor on return. A charge
        // that is SQL NULL comes back from getString as null and prints as "null", giving e.g.
        // "+442071234567/2/null". An empty table gives null.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("calls.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery("SELECT number, type, charge FROM calls ORDER BY _id DESC LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) + "/" + cursor.getInt(1) + "/" + cursor.getString(2) : null;
        }
    }

    @Test
    public void dialRingConnectChargeAndEndWithTheEndButton() {
        CallActivity call = dial("+442071234567");
        assertEquals(CallInfo.CallState.Dialing, control.getCallState());
        assertEquals(ActiveCallFragment.class.getName(), call.activeFragment.getTag());

        server.Ringing(1);
        server.Connected(1);
        // The asserts below fix the scale of these amounts: a setup charge of 250000 shows as
        // 0.250 and a tariff of 1234500 as 1.2345, so one million units show as 1.
        server.Charge(1, 250000L, 1234500L, 60);
        idle();
        assertEquals(CallInfo.CallState.Connected, control.getCallState());
        assertTrue(control.getSetupCharge().endsWith(" 0.250"));
        assertTrue(control.getChargeText().contains("1.2345"));

        call.findViewById(R.id.fab_end_call).performClick();
        idle();
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
        // The history row holds the number and type 2 but no charge, though Charge was reported
        // during the call.
        assertEquals("+442071234567/2/null", lastLogEntry());
        // The call screen closes once the end-of-call cleanup has run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
    }

    @Test
    public void endCausesPickToneAndMessage() {
        MobileVoipApplication app = this.app;
        signIn();
        control.startCall("+442070000002", null, null);
        // End cause 2 with info "busy" must give the busy tone and the failed-plus-busy toast, and
        // it leaves the state Ended rather than Idle.
        server.End(1, 2, "busy");
        idle();
        assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());
        assertEquals(app.getString(R.string.AppCommunicationControl_Call_Failed) + "\n"
                + app.getString(R.string.AppCommunicationControl_CallEndMessageBuzy), toast());
        assertEquals(CallInfo.CallState.Ended, control.getCallState());
        assertEquals("+442070000002/2/null", lastLogEntry());

        // Normal end: end tone, no message. A total charge after the end adds no second entry.
        control.startCall("+442070000001", null, null);
        server.End(2, 1, "");
        server.TotalCharge(2, true, 990000L, 61000);
        // No idle() runs before these checks, so the tone and the history row must come from End
        // itself. The toast is still the busy one, so a normal end shows no new message.
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
        assertEquals(app.getString(R.string.AppCommunicationControl_Call_Failed) + "\n"
                + app.getString(R.string.AppCommunicationControl_CallEndMessageBuzy), toast());
        assertEquals("+442070000001/2/null", lastLogEntry());

        // Balance too low with buying credit on: a buy credit dialog instead of a message.
        control.startCall("+442070000007", null, null);
        server.End(3, 7, "");
        idle();
        // Accepting the buy credit dialog here ends in the credit-not-bought toast.
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle().toString());
        click(dialog(), POSITIVE);
        assertEquals(app.getString(R.string.comm_credit_not_bought), toast());
    }

    @Test
    public void callInProgressOrBlockedIsNotStartedTwice() {
        signIn();
        assertTrue(control.startCall("+442070000010", null, null));
        // While a call runs, a second start returns false with the in-progress toast, and the
        // first call's number stays.
        assertEquals(false, control.startCall("+442070000011", null, null));
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallInProgress), toast());
        assertEquals("+442070000010", control.getPhoneNumber());
        control.stopCall();

        control.setBusy(true);
        assertEquals(false, control.startCall("+442070000012", null, null));
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallBlockedState), toast());
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
    }

    /** A phone on which the user granted READ_PHONE_STATE before the app started. */
    public static class PhoneStateGranted extends MobileVoipApplication {
        @Override
        public void onCreate() {
            // Granted before super.onCreate so the permission is already held while the app's own
            // start-up code runs.
            shadowOf(this).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
            super.onCreate();
        }
    }

    /** As on a device, a new listener gets the current call state later, on the main thread. */
    @Implements(TelephonyManager.class)
    public static class ListenLater extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected void listen(PhoneStateListener listener, int events) {
            // The real registration is posted to the main looper, so the listener gets the current
            // state only when that looper runs, which the idle() in the test below allows.
            new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, events));
        }
    }

    @Test
    @Config(application = PhoneStateGranted.class, shadows = ListenLater.class)
    public void gsmCallOffHookStopsTheVoipCall() {
        signIn();
        control.startCall("+442070000020", null, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        idle();
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
        assertEquals(true, shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", false)));
    }
}
