/*
 * Plays the server side of incoming P2P sessions by calling the engine's IP2P callbacks with ids
 * from a static counter. It checks the control's P2P state, the last state broadcast, the tones
 * recorded by ShadowToneGenerator and the toasts. One test runs under VoipCallTest's application
 * and shadow so that a GSM call in progress can turn sessions away. Another test reads the call
 * types that IP2PCallStatistics writes into calls.db.
 */
package app.communication;

import static JavaVoipCommonCodebaseItf.P2P.IP2P.SessionResult.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.ToneGenerator;
import android.telephony.TelephonyManager;

import com.google.common.collect.Iterables;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;

/** J7 incoming P2P sessions: ringing, ending, the busy phone and the call log. */
public class P2PTest extends AppTestBase {
    private static final IP2P.SessionType CALL = IP2P.SessionType.sessionTypeCall;
    /**
     * Prefix of the extra keys in the P2P broadcasts.
     */
    private static final String V = "solredor.MobileVoip.Value.";
    /**
     * Static, and incremented by incoming() before each use, so session ids never repeat across
     * the tests of a run.
     */
    private static int ref = 7000;

    @Test
    public void incomingSessionEndsWhenTheServerEndsItWithBusyOrEndTone() {
        signIn();
        int session = incoming("+4930111");
        assertEquals(CallInfo.P2PState.incomming, control.getP2PState());
        // The last broadcast carries the session's state and the other party's name; 5 is the
        // state value expected while ringing.
        Intent state = Iterables.getLast(shadowOf(app).getBroadcastIntents());
        assertEquals("solredor.MobileVoip.BroadCastId.P2P/5/Bob", state.getAction() + "/" + state.getIntExtra(V + "P2P_TO_STATE", -1)
                + "/" + state.getStringExtra(V + "P2P_OTHER_PARTY_NAME"));

        // J7: ending from this side keeps incomming (no end event there); the engine's end leaves it.
        assertEquals(0, control.endP2PSession("User"));
        // Ending from this side returns 0 and only plays the prompt tone; the state leaves
        // incomming only when the engine sends its end event.
        assertEquals(CallInfo.P2PState.incomming, control.getP2PState());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
        // A Reject with text "busy" plays the busy tone, shows the text as a toast and returns to
        // idle.
        P2P.getInstance().GetCallback().IP2PEndSession(session, CALL, "+4930111", Reject, "busy");
        idle();
        assertEquals(CallInfo.P2PState.idle, control.getP2PState());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());
        assertEquals("busy", toast());

        // A Missed end plays the prompt tone instead and toasts the engine's text.
        P2P.getInstance().GetCallback().IP2PEndSession(incoming("+4930112"), CALL, "+4930112", Missed, "Declined");
        idle();
        assertEquals(CallInfo.P2PState.idle, control.getP2PState());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
        assertEquals("Declined", toast());
    }

    @Test
    @Config(application = VoipCallTest.PhoneStateGranted.class, shadows = VoipCallTest.ListenLater.class)
    public void busyPhoneEndsIncomingSessionsUntilTheGsmCallIsOver() {
        launch();
        ShadowTelephonyManager gsm = shadowOf(app.getSystemService(TelephonyManager.class));
        // While the GSM call is offhook, an incoming session is ended at once. EndSession
        // returning 1 shows it was already over.
        gsm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        int refused = incoming("+4930333");
        assertEquals(CallInfo.P2PState.idle, control.getP2PState());
        assertEquals(1, P2P.getInstance().EndSession(refused, "again"));

        // Back to idle, incoming sessions ring again.
        gsm.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        incoming("+4930334");
        assertEquals(CallInfo.P2PState.incomming, control.getP2PState());
    }

    @Test
    public void callStatisticsLogAnsweredAsIncomingAndRejectedOrMissedAsMissed() {
        launch();
        // The numbers run from +4930440 to +4930443, so ordering by number keeps the rows in the
        // array's order. Reject and Missed give type 3, both Accepted kinds give 1.
        IP2P.SessionResult[] results = {Reject, Accepted, AcceptedOtherDevice, Missed};
        for (int i = 0; i < results.length; i++)
            P2P.getInstance().GetCallback().IP2PCallStatistics(CALL, "+493044" + i, "Ann", results[i]);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("calls.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("3,1,1,3", DatabaseUtils.stringForQuery(db,
                    "SELECT group_concat(type) FROM (SELECT type FROM calls WHERE number LIKE '+493044%' ORDER BY number)", null));
        }
    }

    /**
     * Announces a ringing session from "Bob" under the next id, runs idle() and returns the id.
     */
    private int incoming(String number) {
        P2P.getInstance().GetCallback().IP2PIncommingSession(++ref, CALL, number, "Bob", "");
        idle();
        return ref;
    }

    /**
     * Type of the most recent tone played through any ToneGenerator.
     */
    private static int lastTone() {
        return Iterables.getLast(ShadowToneGenerator.getPlayedTones()).type();
    }
}
