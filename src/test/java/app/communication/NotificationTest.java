/*
 * Checks the foreground notification posted by the call service and the control's abortAllCalls.
 * The first test dials, follows the notification through Connected and then fires its single
 * action's PendingIntent as a broadcast. That ends the call and removes the notification. The
 * second test first shows that abortAllCalls while idle adds no log entries or broadcasts. It then
 * starts a VoIP call, an incoming P2P session and a phone-to-phone call, and checks that one
 * abortAllCalls clears all three.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import shared.MobileVoip.EventLog;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.CallService;
import solredor.WebCallDirect.R;

/** J15 the call's foreground notification with its end-call action, and abortAllCalls. */
public class NotificationTest extends AppTestBase {

    /** J15: the call notification (start time once connected); its end action ends the call and removes it. */
    @Test
    public void endActionOfTheCallNotificationEndsTheCall() throws Exception {
        CallActivity call = dial("+442071230151");
        CallService callService = call.getServiceConnection().getService();
        ShadowService service = shadowOf(callService);
        // The service runs in the foreground under notification id 1.
        assertEquals(1, service.getLastForegroundNotificationId());
        String channel = service.getLastForegroundNotification().getChannelId();
        // The notification's channel must not be disabled, or the call would have no visible
        // notification.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, app.getSystemService(NotificationManager.class).getNotificationChannel(channel).getImportance());
        // `when` stays 0 until the call connects.
        assertEquals(0L, service.getLastForegroundNotification().when);

        // The engine's Connected callback is what sets the start time shown in the notification.
        CallControl.getInstance().GetCallback().Connected(1);
        idle();
        Notification notification = service.getLastForegroundNotification();
        // Once connected, `when` equals the control's call start time.
        assertEquals(control.getCallStartTime().getTime(), notification.when);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, callService.getForegroundServiceType());
        assertEquals(1, notification.actions.length);
        assertEquals(app.getString(R.string.LayoutCall_BTN_endcall), notification.actions[0].title.toString());
        assertTrue(shadowOf(notification.actions[0].actionIntent).isBroadcast());

        // Sending the action's broadcast PendingIntent ends the call, stops the foreground state
        // and removes the notification.
        notification.actions[0].actionIntent.send();
        idle();
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }

    /** J15: abortAllCalls touches nothing when idle, else ends VoIP, P2P and phone-to-phone. */
    @Test
    public void abortAllCallsEndsEveryKindOfCallAndNothingWhenIdle() {
        // Baselines taken before aborting while idle; both counts must be unchanged afterwards.
        int events = EventLog.instance.getEntries().size();
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        control.abortAllCalls();
        idle();
        assertEquals(events, EventLog.instance.getEntries().size());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());

        dial("+442071230152");
        // The id is spread over 152000 to 251999 by the clock. For example, a nanoTime ending in
        // 12345 gives 164345.
        int session = 152000 + (int) (System.nanoTime() % 100000);
        P2P.getInstance().GetCallback().IP2PIncommingSession(session, IP2P.SessionType.sessionTypeCall, "+31201230152", "Bob", "");
        control.startPhone2PhoneCall("+31201234567", "+31207654321");
        assertEquals(CallInfo.P2PState.incomming, control.getP2PState());
        assertNotNull(control.getPhone2PhoneInformation());

        control.abortAllCalls();
        idle();
        assertEquals(CallInfo.CallState.Idle, control.getCallState());
        assertNull(control.getPhone2PhoneInformation());
        // EndSession returns 1 for a session that has already ended, which proves abortAllCalls
        // ended it.
        assertEquals("already ended", 1, P2P.getInstance().EndSession(session, "again"));
    }
}
