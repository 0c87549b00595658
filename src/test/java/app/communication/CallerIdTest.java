/*
 * Checks what happens when a call is dialled while the user has no caller id. The private helper
 * stores the anonymous flag, signs in and presses call with a fixed number, then returns the
 * activity. The first test then refuses the call, follows the dialog to the caller id screen and
 * selects a number there. The second test takes the one-time warning's "later" path, which starts
 * the call at once. Both end by calling handleMissingCallerId directly after resetting the shadow
 * dialogs, which shows that no further dialog comes up.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import screens.CallerIdFragment;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/** J3 missing caller id: the dialogs before a call without one, and selecting one on the caller id screen. */
public class CallerIdTest extends AppTestBase {

    /**
     * Writes the "Allowed" flag into the anonymous_callerid preferences before signing in, so the
     * click meets the chosen policy. It then dials a UK number and runs idle() so the dialog
     * raised by the click is there when the caller checks it.
     */
    private MainActivity dialWithoutCallerId(boolean anonymousAllowed) {
        app.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit().putBoolean("Allowed", anonymousAllowed).commit();
        MainActivity activity = signIn();
        ((EditText) activity.findViewById(R.id.dialer_number)).setText("+442071234567");
        activity.findViewById(R.id.dialer_call).performClick();
        idle();
        return activity;
    }

    @Test
    public void anonymousNotAllowedAsksToSelectOneAndTheCallerIdScreenSelectsIt() {
        MainActivity activity = dialWithoutCallerId(false);
        // Nothing is dialled while the dialog is waiting for an answer.
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
        assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
                shadowOf(dialog()).getMessage().toString());

        // The positive button leads to the caller id screen, where a number can be added.
        click(dialog(), POSITIVE);
        assertEquals(CallerIdFragment.class.getName(), activity.getCurrentFragmentName());
        ((EditText) activity.findViewById(R.id.callerid_input)).setText("+31201234567");
        activity.findViewById(R.id.callerid_add).performClick();
        ListView list = activity.findViewById(R.id.callerid_list);
        // Clicking row 0 picks the number just added, which then becomes the account's caller id.
        shadowOf(list).performItemClick(0);
        assertEquals("+31201234567", app.userAccountControl.getCallerId());

        // After the reset, dialog() returns null unless a new dialog is shown, so the assertNull
        // proves the check passes silently now that a caller id is set.
        ShadowAlertDialog.reset();
        assertEquals(false, control.handleMissingCallerId(R.id.fab_voip_type, "+442071234567", null));
        assertNull(dialog());
    }

    @Test
    public void oneTimeWarningLaterStartsTheCallAndIsNotShownAgain() {
        MainActivity activity = dialWithoutCallerId(true);
        assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                shadowOf(dialog()).getMessage().toString());

        // Choosing "later" starts the call and opens CallActivity, and it stores calleridwarned so
        // the warning is shown only once.
        click(dialog(), NEGATIVE);
        assertEquals(CallInfo.CallState.Dialing, control.getCallState());
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, app.settings.getBoolean("calleridwarned", false));

        // The call is ended first so the check below runs from idle, still without a caller id. It
        // must now pass without any dialog.
        control.stopCall();
        ShadowAlertDialog.reset();
        assertEquals(false, control.handleMissingCallerId(R.id.fab_voip_type, "+442071234567", null));
        assertNull(dialog());
    }
}
