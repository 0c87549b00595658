/*
 * Exercises the debug settings screen on a signed-in MainActivity. Engine and app settings are set
 * before the screen opens, the shown values are read from its EditTexts, and edits are saved when
 * the test navigates to the dialer. Other tests send trace lines to a local UDP socket, set and
 * clear a UDP disruption window and watch its log marks during a call, run the debug timer on the
 * main looper clock, and end a call while the call screen shows these settings.
 */
package app.debugsettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.*;

import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;
import app.communication.AppTestBase;
import shared.MobileVoip.EventLog;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/** J13 the debug settings screen. */
public class DebugSettingsTest extends AppTestBase {
    /**
     * Held across open() calls, so a second open in the same test reuses the signed-in activity
     * instead of signing in again.
     */
    private MainActivity activity;

    private void open() {
        activity = activity != null ? activity : signIn();
        click(R.id.nav_debugsettings);
        assertEquals(DebugSettingsFragment.class.getName(), activity.getCurrentFragmentName());
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns whether the checkbox stayed checked; the screen unchecks it again when the address
     * or the port is empty, as the first two calls in the trace test show.
     */
    private boolean enableTrace(String ip, String port) {
        type(R.id.edittext_networktraces_adress, ip);
        type(R.id.edittext_networktraces_port, port);
        CheckBox trace = activity.findViewById(R.id.checkbox_networktrace);
        trace.setChecked(true);
        idle();
        return trace.isChecked();
    }

    private boolean timerRunning() throws Exception {
        // Reads the private running field by reflection; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException and the tests using this method fail.
        Field running = app.debugTimer.getClass().getDeclaredField("running");
        running.setAccessible(true);
        return running.getBoolean(app.debugTimer);
    }

    /** J13 load/save: stored values shown, edits saved on leaving. */
    @Test
    public void loadShowsStoredValuesAndLeavingSaves() {
        Connections connections = Connections.getInstance();
        // Arguments in order: custom settings on, address, overrule address on, port 5061,
        // overrule port on, proxy, overrule proxy off, SSL on, VTP off, overrule SSL/VTP on. The
        // asserts below expect the address field enabled and the proxy field disabled.
        connections.SetTestConnectionServer(true, "sip.test", true, 5061, true, "proxy.test", false, true, false, true);
        CallControl.getInstance().SetEnforcedCodec(new Media.TCodec("any", Media.Codec.G729, 8000, 20, 8000));
        control.setUdpDisruption(250, 500);
        activity = signIn();
        app.settings.putString("NetworkTraces_IP", "trace.test");
        app.settings.putInt("NetworkTraces_port", 7611);
        open();

        assertEquals("sip.test:5061", text(R.id.Input_Address) + ":" + text(R.id.Input_Port));
        assertTrue(activity.findViewById(R.id.Input_Address).isEnabled() && !activity.findViewById(R.id.Input_VTP_Proxy).isEnabled());
        assertEquals("250 500", text(R.id.inputSetUdpDiruptionDelay) + " " + text(R.id.inputSetUdpDiruptionDuration));
        assertEquals("trace.test:7611", text(R.id.edittext_networktraces_adress) + ":" + text(R.id.edittext_networktraces_port));
        Spinner codecs = activity.findViewById(R.id.Codec_spinner);
        assertEquals(Media.getInstance().GetSupportedCodecs().size(), codecs.getCount());
        // Position 2, with the codec checkbox ticked, is what the enforced G729 must select.
        assertEquals(2, codecs.getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.Codec_checkbox)).isChecked());

        type(R.id.Input_Address, "sip2.test");
        // A 0x prefix makes the port hex: 0x1F90 is 8080, the port the asserts expect.
        type(R.id.Input_Port, "0x1F90");
        codecs.setSelection(3);
        // Leaving for the dialer saves the edits, including spinner position 3, which must come
        // back as OPUS.
        click(R.id.nav_dialer);
        assertEquals("sip2.test:8080", connections.GetTestConnectionServer().address + ":" + connections.GetTestConnectionServer().port);
        assertEquals(Media.Codec.OPUS, CallControl.getInstance().GetEnforcedCodec().getCodec());

        // A cleared port keeps the stored one; the other edits are still saved.
        open();
        type(R.id.Input_Address, "sip3.test");
        type(R.id.Input_Port, "");
        click(R.id.nav_dialer);
        assertEquals("sip3.test:8080", connections.GetTestConnectionServer().address + ":" + connections.GetTestConnectionServer().port);
    }

    /** J13 traces: IP and port needed (toast); then log lines reach the UDP port. */
    @Test
    public void networkTraceNeedsAddressAndPortThenSendsLogLines() throws Exception {
        open();
        CheckBox trace = activity.findViewById(R.id.checkbox_networktrace);
        assertFalse(enableTrace("", "7600"));
        assertTrue(toast().contains("IP-adress"));
        assertFalse(enableTrace("127.0.0.1", ""));
        assertTrue(toast().contains("port"));

        // Port 0 binds a free loopback port, and the 5 s timeout makes receive throw
        // SocketTimeoutException rather than wait forever if no line comes.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(5000);
            assertTrue(enableTrace("127.0.0.1", Integer.toString(socket.getLocalPort())));
            // An unparsable delay leaves the disruption unset, yet the attempt is still logged and
            // so reaches the socket.
            type(R.id.inputSetUdpDiruptionDelay, "abc");
            click(R.id.ButtonetUdpDiruptionSet);
            assertNull(control.getUdpDisruption());
            String line = "";
            while (!line.contains("SetTestCallUdpDisruption")) {
                // Other trace lines are read and skipped until one names SetTestCallUdpDisruption;
                // 65536 bytes hold any UDP payload.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                socket.receive(packet);
                line = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            }
        } finally {
            // Unchecked in finally so tracing is off even when an assert above failed. The default
            // of true below makes the check pass only on a stored false.
            trace.setChecked(false);
        }
        assertFalse(app.settings.getBoolean("NetworkTraces_enabled", true));
    }

    /** J13 UDP disruption: a window after dialing; clear unsets it. */
    @Test
    public void udpDisruptionWindowDuringACallAndClear() throws Exception {
        open();
        // Read as hex, 0x14 is 20, which the disruption interval must equal.
        type(R.id.inputSetUdpDiruptionDelay, "0x14");
        type(R.id.inputSetUdpDiruptionDuration, "300");
        click(R.id.ButtonetUdpDiruptionSet);
        assertEquals(20, control.getUdpDisruption().getDisruptionInterval());
        assertEquals(300, control.getUdpDisruption().getRecoveryInterval());

        // A call that ends before the window leaves the monitor ready for the next call.
        assertTrue(control.startCall("+442071230012", null, activity));
        control.stopCall();
        // Cleared so that only the second call's P2P lines are searched.
        ShadowLog.clear();
        assertTrue(control.startCall("+442071230013", null, activity));
        String marks = "";
        // Polls up to 1000 times with 5 ms sleeps, about 5 s, until a false mark appears. By then
        // the window must have shown true and false exactly once each.
        for (int i = 0; i < 1000 && !marks.contains("false"); i++) {
            Thread.sleep(5);
            marks = ShadowLog.getLogsForTag("P2P").stream().map(item -> item.msg)
                    .filter(msg -> msg.startsWith("udp disrupted")).collect(Collectors.joining(","));
        }
        assertEquals("udp disrupted: true,udp disrupted: false", marks);
        control.stopCall();

        click(R.id.ButtonetUdpDiruptionClear);
        assertNull(control.getUdpDisruption());
    }

    /** J13 timer runs for the given ms; the event list shows the event log. */
    @Test
    public void timerRunsAndEventListShowsTheEventLog() throws Exception {
        open();
        type(R.id.inputSetTime, "100");
        click(R.id.ButtonTimerStart);
        assertTrue(timerRunning());
        // Advancing the main looper clock by 200 ms passes the 100 ms entered, so the timer must
        // have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(timerRunning());

        // nanoTime makes the marker unique, so an older event cannot match.
        String marker = "t3 event " + System.nanoTime();
        EventLog.instance.log(EventLog.Category.User, marker);
        click(R.id.ButtonShowEventList);
        assertEquals(EventListFragment.class.getName(), activity.getCurrentFragmentName());
        ListAdapter items = ((ListView) activity.findViewById(R.id.eventlist_list)).getAdapter();
        // The newest event is expected last in the list.
        assertTrue(items.getItem(items.getCount() - 1).toString().endsWith(marker));
    }

    /** J13 a VoIP call ends while the call screen shows the debug settings: the call screen closes, a callback goes on. */
    @Test
    public void endOfTheCallOnTheDebugScreenClosesTheCallScreenAndKeepsTheCallBack() {
        CallActivity call = dial("+442071230160");
        // A callback is started on top of the VoIP call before the debug screen opens.
        assertTrue(control.startCallBackIfAllowed(call, "+3220000160", "Hal", "+31201234567"));
        call.openScreen(DebugSettingsFragment.class, null);
        idle();
        CallControl.getInstance().GetCallback().End(1, 1, "");
        idle();
        assertTrue(call.isFinishing());
        // The callback's information must outlive the end of the VoIP call.
        assertNotNull(control.getPhone2PhoneInformation());
    }
}
