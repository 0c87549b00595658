/*
 * Shared Robolectric setup for the app tests. Before each test it logs the singleton account off,
 * clears the activities' static fields and wires CallService binding. It then offers helpers that
 * launch MainActivity, sign in, dial into a CallActivity, and read dialogs and toasts. Tests act
 * through views and then call idle, so posted work and committed fragment transactions run before
 * the asserts. dial builds on signIn, which builds on launch, so each step starts from the screen
 * the previous one left.
 */
package app.communication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.CallService;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.WebCallDirect.R;

/**
 * The app as MobileVoipApplication joins it. The engine's server is played only through the callbacks
 * (CallInfo) that the app registered with the engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MobileVoipApplication app;
    protected AppCommunicationControl control;

    @Before
    public void startApp() {
        // The engine stand-in and the activities' statics live as long as the test JVM.
        UserAccount.getInstance().LogOff();
        BaseActivity.currentActivity = null;
        BaseActivity.lastActivity = null;
        CallActivity.instance = null;
        app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        control = app.appCommunication;
        // Robolectric does not run onBind for bindService by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                Robolectric.setupService(CallService.class).onBind(null));
    }

    protected MainActivity launch() {
        // setup runs create, start and resume, so the returned activity is the resumed
        // currentActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Launches the app and signs in on its login screen. */
    protected MainActivity signIn() {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.login_user)).setText("alice");
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        activity.findViewById(R.id.login_button).performClick();
        idle();
        return activity;
    }

    /** Signs in, selects a caller id and dials the number on the dialer: the call screen opens. */
    protected CallActivity dial(String number) {
        MainActivity activity = signIn();
        // A caller id is added and selected before dialing.
        app.userAccountControl.addCallerId("+31201234567");
        app.userAccountControl.selectCallerId("+31201234567");
        ((EditText) activity.findViewById(R.id.dialer_number)).setText(number);
        activity.findViewById(R.id.dialer_call).performClick();
        idle();
        // Robolectric only records the CallActivity start, so the test builds the activity from
        // that recorded intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        idle();
        return call;
    }

    protected static void idle() {
        // Runs everything queued on the main looper, including broadcasts and fragment commits.
        ShadowLooper.idleMainLooper();
    }

    protected static AlertDialog dialog() {
        // The most recently shown AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    protected static String toast() {
        // Idles first, so a toast posted by pending work is shown before it is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
    protected static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
