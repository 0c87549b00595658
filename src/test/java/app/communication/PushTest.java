/*
 * Sends push broadcasts the way the push receiver gets them and checks the dialog each one raises.
 * It also checks the screen that its buttons switch to, the toasts and started browser intents,
 * and the analytics events. push() builds every intent with a default title and content, which
 * extra key/value pairs may override. Whether a push is shown depends on the sign-in state and the
 * show_mobile_top_up setting. A separate proxies broadcast is checked against the engine's
 * VtpProxies list.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import account.LoginFragment;
import dialer.DialerFragment;
import screens.NotiboxFragment;
import solredor.MobileVoip.ui.activities.BaseActivity;

/** J11 push messages: the dialog, the screen its OK switches to, and the silent proxies push. */
public class PushTest extends AppTestBase {

    // J11: title, content and button; OK opens the notibox, where the next push only hides the empty label.
    @Test
    public void okOpensTheNotiboxWhereAPushOnlyHidesTheEmptyLabel() {
        signIn();
        // The extras replace the default Title and Content. The dialog shows the "News" title,
        // "Read me" content and a "Show" button.
        push("1", "Title", "News", "Content", "Read me", "Button", "Show");
        AlertDialog shown = dialog();
        assertEquals("News|Read me|Show", shadowOf(shown).getTitle() + "|" + shadowOf(shown).getMessage() + "|"
                + shown.getButton(POSITIVE).getText());
        click(shown, POSITIVE);
        assertEquals(NotiboxFragment.class.getName(), screen());
        // Opening the push is recorded in analytics.
        assertTrue(app.getAnalytics().getEvents().contains("notifications/PushNotifyOpened"));

        // On the notibox a push raises no new dialog (dialog() is still the old one). It
        // broadcasts Push_Hide_Empty_List carrying Hide and the push's content instead.
        push("1", "Content", "Again");
        assertSame(shown, dialog());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> String.valueOf(i.getAction()).endsWith("Push_Hide_Empty_List")
                && i.getBooleanExtra("Hide", false) && "Again".equals(i.getStringExtra("Content"))));
    }

    // J11: OK on Dialpad, then (logged off) TopUp and Login pushes opens the dialer, the login screen, the login screen.
    @Test
    public void okSwitchesToDialerOrLoggedOffToLogin() {
        launch();
        // "9" opens the dialer. "4" and "11" go to login while logged off, even after "9" has
        // switched screens. The type is the assertion message.
        for (String type : new String[] {"9", "4", "9", "11"}) {
            push(type);
            click(dialog(), POSITIVE);
            assertEquals(type, (type.equals("9") ? DialerFragment.class : LoginFragment.class).getName(), screen());
        }
    }

    // J11: Login/Register dropped while logged on, TopUp when show_mobile_top_up is off; Cancel only counts as ignored.
    @Test
    public void droppedPushesAndCancel() {
        signIn();
        // With top-up off, all three types are dropped while logged on and raise no dialog.
        app.settings.putBoolean("show_mobile_top_up", false);
        for (String type : new String[] {"11", "3", "4"}) {
            push(type);
            assertNull(type, dialog());
        }
        push("9");
        // Cancel leaves the screen on the dialer and records only the two ignored events, in this
        // exact order and with nothing else.
        click(dialog(), NEGATIVE);
        assertEquals(DialerFragment.class.getName(), screen());
        assertEquals(Arrays.asList("Notifications/PushNotifyIgnored/TotalClicks/1", "notifications/PushNotifyIgnored"),
                app.getAnalytics().getEvents());
    }

    // J11 Url: Subject and "OK" stand in for title and button; no browser gives a toast, else the browser opens it.
    @Test
    public void urlOpensTheBrowserOrToasts() {
        launch();
        // The empty Title makes Subject the dialog title, and the button falls back to "OK".
        String[] url = {"Title", "", "Subject", "Offer", "Url", "https://example.org/offer"};
        push("12", url);
        assertEquals("Offer|OK", shadowOf(dialog()).getTitle() + "|" + dialog().getButton(POSITIVE).getText());
        click(dialog(), POSITIVE);
        // No activity handles the https VIEW intent yet, so opening fails with a toast.
        assertEquals(app.getString(solredor.WebCallDirect.R.string.AppUserControl_OpenWebsiteFailed), toast());

        // A fake browser with a VIEW, DEFAULT and https filter lets the same push open the link.
        ComponentName browser = new ComponentName("other.browser", "other.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        push("12", url);
        click(dialog(), POSITIVE);
        // The link opens as a VIEW intent in the BROWSABLE category, started from the current
        // activity.
        Intent open = shadowOf(BaseActivity.currentActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/offer", open.getAction() + " " + open.getDataString());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    // J11 silent push: view type 50 gives its proxies to the engine; another or a bad view type only logs them.
    @Test
    public void proxiesOfViewType50ReachTheEngine() {
        // Each broadcast carries one proxy named after its view type, so the list shows which ones
        // were passed on.
        String[] types = {"50", "51", "x"};
        for (String type : types) {
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies").putExtra("ViewType", type)
                    .putParcelableArrayListExtra("proxies", new ArrayList<>(Arrays.asList(new Proxy("proxy.example.org", "svc-" + type, 443))));
            app.sendBroadcast(intent);
            idle();
        }
        for (String type : types)
            assertEquals(type, type.equals("50"), VtpProxies.getInstance().GetProxies().stream().anyMatch(p -> p.getServiceName().equals("svc-" + type)));
        // All three broadcasts, including the dropped ones, count as a triggered proxy update.
        assertEquals(3, app.getAnalytics().getEvents().stream().filter("PushRequest/PushRequestUpdateProxies/Triggered/1"::equals).count());
    }

    /**
     * Extras are read as key/value pairs and written after the defaults, so they override them. An
     * odd count would run past the end of the array.
     */
    private void push(String viewType, String... extras) {
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Push_Notification").putExtra("ViewType", viewType)
                .putExtra("Title", "T" + viewType).putExtra("Content", "C");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Name of the fragment shown by the activity that is current now, which may not be the one
     * first launched.
     */
    private static String screen() {
        return BaseActivity.currentActivity.getCurrentFragmentName();
    }
}
