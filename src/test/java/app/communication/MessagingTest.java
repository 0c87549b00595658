/*
 * Sends SMS through the control's sendSms and checks the SendResult values and the per-number sent
 * count from fillSmsInfo. Server results are played back by calling the engine's ISmsResult
 * callback with reference numbers. Those numbers are predicted by first sending a probe through
 * the engine directly and reading the reference it was given. Final delivery states are read
 * straight from the status column of the app's sms.db, in insertion order.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;

import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import calls.SendResult;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.WebCallDirect.R;

/** J6 SMS: sending through the app, the server's results and the counts per number. */
public class MessagingTest extends AppTestBase {

    @Test
    public void sendToTwoNumbersCountsThemAndTheServerConfirms() {
        // A selected caller id avoids the missing caller id warning, so the send goes straight
        // through.
        signInWithCallerId();
        int sentBefore = sent("+3161000001");
        // Taken right before the send so that ref + 1 is the first recipient's message.
        int ref = nextRef();
        // Two recipients, yet the first number's sent count grows by exactly one.
        assertEquals(SendResult.eNoError, send("hello", "+3161000001", "+3161000002"));
        assertEquals(sentBefore + 1, sent("+3161000001"));

        // Only the first recipient gets a server result. Rows come in insertion order: the first
        // is marked a successful response, the second still shows the request state.
        Sms.getInstance().GetCallback().ISmsResult(ref + 1, ISms.SmsResult.Success, "");
        assertEquals("sendResponseSuccess,sendRequestSuccess", statuses("hello"));
    }

    @Test
    public void sendNeedsSignInAndWarnsOnceWithoutCallerId() {
        // Not signed in, so the send fails.
        launch();
        int sentBefore = sent("+3161000003");
        assertEquals(SendResult.eUnknownError, send("a", "+3161000003"));

        signIn();
        // Signed in without a caller id: nothing is sent, the warning appears and smswarned is
        // stored.
        assertEquals(SendResult.eUnknownError, send("b", "+3161000003"));
        assertEquals(sentBefore, sent("+3161000003"));
        assertTrue(app.settings.getBoolean("smswarned", false));
        AlertDialog warning = dialog();
        assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), shadowOf(warning).getTitle());
        // Declining the warning leads to the dialog about continuing without a selected caller id.
        click(warning, NEGATIVE);
        assertEquals(app.getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle), shadowOf(dialog()).getTitle());

        // Already warned, so this send goes through and is counted.
        assertEquals(SendResult.eNoError, send("c", "+3161000003"));
        assertEquals(sentBefore + 1, sent("+3161000003"));
    }

    @Test
    public void failedResultsMarkTheRecordsAndTellTheUser() {
        signInWithCallerId();
        int ref = nextRef();
        // The result is the last recipient's: the empty number is refused by the engine and not tracked.
        assertEquals(SendResult.eUnknownError, send("fail", "+3161000004", "+3161000005", ""));

        // The first recipient's BalanceTooLow opens the buy-credit dialog; the second's Failed
        // opens the error dialog. The empty third number stays at sendRequestFailed.
        Sms.getInstance().GetCallback().ISmsResult(ref + 1, ISms.SmsResult.BalanceTooLow, "");
        idle();
        assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle());
        Sms.getInstance().GetCallback().ISmsResult(ref + 2, ISms.SmsResult.Failed, "");
        idle();
        assertEquals(app.getString(R.string.VCCBError_title), shadowOf(dialog()).getTitle());
        assertEquals("sendResponseFailed,sendResponseFailed,sendRequestFailed", statuses("fail"));
    }

    private void signInWithCallerId() {
        signIn();
        app.userAccountControl.addCallerId("+31201234567");
        app.userAccountControl.selectCallerId("+31201234567");
    }

    /**
     * Wraps each number in a Recipient named "Ann", sends from the current activity and runs
     * idle() before returning the result.
     */
    private SendResult send(String text, String... numbers) {
        ArrayList<Recipient> to = new ArrayList<>();
        for (String number : numbers) to.add(new Recipient(number, "Ann"));
        SendResult result = control.sendSms(to, text, BaseActivity.currentActivity);
        idle();
        return result;
    }

    /**
     * Reads the sent count for the number into a fresh SmsInfo.
     */
    private int sent(String number) {
        SmsInfo info = new SmsInfo();
        control.fillSmsInfo(number, 0, info);
        return info.sent;
    }

    // The engine numbers SMS in sequence: a probe shows where it stands.
    private static int nextRef() {
        // The probe uses up one reference in the engine's sequence. The value it got shows where
        // numbering stands, so the next real SMS gets ref + 1.
        int[] ref = {0};
        Sms.getInstance().SendSms(ref, "+0", "probe");
        return ref[0];
    }

    private String statuses(String text) {
        // Opened read-only and closed by try-with-resources. group_concat over the inner query
        // ordered by _id gives the statuses in insertion order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("sms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, "SELECT group_concat(status) FROM (SELECT status FROM sms WHERE text = ? ORDER BY _id)", new String[]{text});
        }
    }
}
