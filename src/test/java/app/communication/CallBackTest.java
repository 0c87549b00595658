/*
 * Tests of callback calls driven through AppCommunicationControl, with the server played by
 * calling the Phone2PhoneControl callback interface directly. They cover choosing a caller id from
 * the dialer, the start conditions, the UPDATE broadcast's extras, and END handling with toast,
 * call log and buy-credit dialog. Results are read from broadcasts, the foreground notification,
 * the last dialog or toast, and calls.db.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

import com.google.common.collect.Iterables;

import org.junit.Test;

import java.util.Arrays;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/** J8 callback calls: choosing the caller id, the server's updates and ends, ending from the notification. */
public class CallBackTest extends AppTestBase {
    /**
     * P prefixes every Phone2Phone broadcast action and extra key.
     */
    private static final String ME = "+31201234567", P = "solredor.MobileVoip.Phone2Phone.";
    /**
     * The callback the app registered with the engine; calling its methods acts as the server.
     */
    private final IPhone2PhoneControl server = Phone2PhoneControl.getInstance().GetCallback();

    @Test
    public void callBackButtonOfTheDialerAsksForTheCallerIdAndTheNotificationEndsIt() throws Exception {
        MainActivity activity = signIn();
        app.userAccountControl.addCallerId(ME);
        ((EditText) activity.findViewById(R.id.dialer_number)).setText("+3220000001");
        activity.findViewById(R.id.dialer_call_back).performClick();
        idle();
        // The picker lists the known caller ids plus a "Not listed" entry, and item 0 picks the
        // one just added.
        assertEquals(Arrays.asList(ME, "Not listed"), Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(0);
        idle();
        IPhone2PhoneControl.CallInformation call = control.getPhone2PhoneInformation();
        // The A side is the caller id, and the B side is the dialed number.
        assertEquals(ME + "+3220000001", call.ASideInfo.Nr + call.BSideInfo.Nr);

        // The notification is read from the bound CallService, which relies on the bind wiring in
        // AppTestBase.
        Notification shown = shadowOf(activity.getServiceConnection().getService()).getLastForegroundNotification();
        assertEquals(ME + " - +3220000001", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's first action ends the call and clears the call information at once;
        // the server's end that follows still writes the log row.
        shown.actions[0].actionIntent.send();
        idle();
        assertNull(control.getPhone2PhoneInformation());
        server.IPhone2PhoneControlCallEnd(1, EndCause.Normal, EndLocation.ASide);
        // One number/type row for the dialed number.
        assertEquals("+3220000001/2", callLog());
    }

    @Test
    public void callBackNeedsSignInAnOtherNumberAndNoRunningCallBack() {
        MainActivity activity = launch();
        // Before sign-in the start is refused.
        assertFalse(control.startCallBackIfAllowed(activity, "+3220000002", "Dan", ME));

        signIn();
        // Calling back the caller id itself returns true but starts no call.
        assertTrue(control.startCallBackIfAllowed(activity, ME, "Me", ME));
        assertNull(control.getPhone2PhoneInformation());
        assertTrue(control.startCallBackIfAllowed(activity, "+3220000002", "Dan", ME));
        // A second start while one runs also returns true, yet only shows the blocked toast, and
        // the first call stays.
        assertTrue(control.startCallBackIfAllowed(activity, "+3220000003", "Eve", ME));
        idle();
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallBlockedState), toast());
        assertEquals("+3220000002", control.getPhone2PhoneInformation().BSideInfo.Nr);

        // The selecting path shows a dialog with the no-caller-id message, since no caller id was
        // added in this test.
        control.startCallBackSelectingCallerId(activity, "+3220000004", "Fay");
        idle();
        assertEquals(app.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), shadowOf(dialog()).getMessage());
    }

    @Test
    public void updateBroadcastCarriesBothSidesAndOnlyGivenCharges() {
        launch();
        // Only the A side has a charge; the B side has none.
        IPhone2PhoneControl.CallInformation info = new IPhone2PhoneControl.CallInformation(ME, "+3220000005");
        info.ASideInfo.Charge = new IPhone2PhoneControl.ChargeInfo();
        info.ASideInfo.Charge.Tariff = 9000L;
        info.BSideInfo.State = IPhone2PhoneControl.PartyState.Ringing;
        server.IPhone2PhoneControlCallUpdate(1, info);
        Intent update = Iterables.getLast(shadowOf(app).getBroadcastIntents());
        Bundle x = update.getExtras();
        // All values are joined into one string, so a single assertEquals checks the action, A
        // number, A charge flag and tariff, B number, B state (Ringing expected as 1) and B charge
        // flag.
        assertEquals(P + "UPDATE" + ME + true + 9000 + "+3220000005" + 1 + false, update.getAction() + x.getString(P + "ANR")
                + x.getBoolean(P + "ACHARGEVALID") + x.getLong(P + "ATARIF") + x.getString(P + "BNR") + x.getInt(P + "BSTATE") + x.getBoolean(P + "BCHARGEVALID"));
        // An extra whose value was not given is left out of the broadcast.
        assertFalse(x.containsKey(P + "BSETUP"));
    }

    @Test
    public void endTellsWhyLogsTheCallAndLowBalanceOffersCredit() {
        control.startCallBackIfAllowed(signIn(), "+3220000006", "Gus", ME);
        server.IPhone2PhoneControlCallEnd(1, EndCause.Busy, EndLocation.BSide);
        idle();
        assertNull(control.getPhone2PhoneInformation());
        Intent end = Iterables.getLast(shadowOf(app).getBroadcastIntents());
        // END carries the cause and location as ints; -1 marks a missing extra.
        assertEquals(P + "END/2/1", end.getAction() + "/" + end.getIntExtra(P + "ENDCAUSE", -1) + "/" + end.getIntExtra(P + "ENDLOCATION", -1));
        // The toast is a title line and a cause line joined by a newline.
        assertEquals(ended(R.string.CallActivity_CallEnded, R.string.AppCommunicationControl_CallEndMessageBuzy), toast());
        assertEquals("+3220000006/2", callLog());

        // The call information is already gone. Later ends still produce toasts but add no log
        // row, as the unchanged log at the end shows.
        server.IPhone2PhoneControlCallEnd(1, EndCause.SystemFailure, EndLocation.ASide);
        idle();
        String failed = ended(R.string.AppCommunicationControl_Call_Failed, R.string.AppCommunicationControl_CallEndMessageServiceUnavailable);
        assertEquals(failed, toast());

        server.IPhone2PhoneControlCallEnd(1, EndCause.BalanceTooLow, EndLocation.ASide);
        idle();
        // A balance too low opens the buy-credit dialog, and the latest toast still matches the
        // failure text.
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle());
        assertEquals(failed, toast());
        assertEquals("+3220000006/2", callLog());
    }

    private String callLog() {
        // Opened read-only for each query and closed by try-with-resources. group_concat joins
        // rows with commas, so a second row would show up as a comma list.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("calls.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, "SELECT group_concat(number || '/' || type) FROM calls", null);
        }
    }

    private String ended(int title, int message) {
        return app.getString(title) + "\n" + app.getString(message);
    }
}
