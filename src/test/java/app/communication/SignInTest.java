/*
 * Drives the launcher activity through sign-in: fill the user and password fields, click the login
 * button, let queued work run with idle(), then check which fragment shows and what UserControl
 * allows. A missing password must leave the login screen up with a failure toast. A call then
 * started straight on the control is refused and leaves the state Idle.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

import account.LoginFragment;
import dialer.DialerFragment;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/** J1 start and J2 sign in: the launcher shows the login screen, and only a signed-in user may call. */
public class SignInTest extends AppTestBase {

    @Test
    public void startShowsLoginAndSigningInOpensTheDialer() {
        MainActivity activity = launch();
        assertEquals(LoginFragment.class.getName(), activity.getCurrentFragmentName());
        // Before sign-in the permission check must already say no, so calling is blocked from the
        // first screen.
        assertFalse(app.userAccountControl.isAllowed(UserControl.Permission.CallVoip));

        ((EditText) activity.findViewById(R.id.login_user)).setText("alice");
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(DialerFragment.class.getName(), activity.getCurrentFragmentName());
        assertTrue(app.userAccountControl.isAllowed(UserControl.Permission.CallVoip));
        assertTrue(app.userAccountControl.isAllowed(UserControl.Permission.SendMessage));
    }

    @Test
    public void emptyPasswordIsRefusedAndCallsStayBlocked() {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.login_user)).setText("alice");
        activity.findViewById(R.id.login_button).performClick();
        idle();

        assertEquals(LoginFragment.class.getName(), activity.getCurrentFragmentName());
        assertEquals(app.getString(R.string.ui_login_failed), toast());
        assertFalse(control.startCall("+31201234567", null, activity));
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
    }
}
