package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.WebCallDirect.R;

/** J4 VoIP call: dial from the dialer, the server's answers, the call screen's buttons, the end and its log. */
public class VoipCallTest extends AppTestBase {
    private final ICallControl server = CallControl.getInstance().GetCallback();

    @Test
    public void dialRingConnectChargeAndEndWithTheEndButton() {
        CallActivity call = dial("+442071234567");
        assertEquals(CallInfo.CallState.Dialing, control.getCallState());
        assertTrue(call.activeFragment instanceof ActiveCallFragment);
        assertEquals(ActiveCallFragment.class.getName(), call.activeFragment.getTag());

        server.Ringing(1);
        server.Connected(1);
        server.Charge(1, 250000L, 1234500L, 60);
        idle();
        assertEquals(CallInfo.CallState.Connected, control.getCallState());
        assertEquals("0.250", control.getSetupCharge().trim().replaceAll("^\\D*", ""));

        call.findViewById(R.id.fab_end_call).performClick();
        idle();
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
    }
}
