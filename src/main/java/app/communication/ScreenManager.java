/*
 * One shared instance routes a call start by the pressed button's view id to the app's
 * AppCommunicationControl, and controls the window of the screen showing the call. Hiding and
 * releasing both go through setScreenHidden, whose window changes run later on the UI thread;
 * stopCall releases the screen before closing any open call screen.
 */
package app.communication;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import logging.AppLog;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.WebCallDirect.R;

/** Starts calls from the screens, shows and closes the call screen and blanks it near the ear. */
public class ScreenManager {
    private static final ScreenManager instance = new ScreenManager();

    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * A VoIP call first checks the caller id (which may show a dialog and restart the call later),
     * then starts and shows the call screen. A callback first lets the user pick a caller id.
     */
    public void startCall(String source, int callType, String phoneNumber, String name, BaseActivity activity) {
        AppLog.info("SCREEN", "startCall from " + source + " to " + phoneNumber);
        AppCommunicationControl appCommunication = ((MobileVoipApplication) MobileApplication.instance).appCommunication;
        // callType is a view id; any id other than the two call buttons does nothing.
        if (callType == R.id.fab_voip_type) {
            // True means the missing caller id is handled elsewhere, so the call must not start
            // here.
            if (appCommunication.handleMissingCallerId(callType, phoneNumber, name))
                return;
            // The call screen opens only when the start succeeded and a call is in progress right
            // after it.
            if (appCommunication.startCall(phoneNumber, name, activity) && appCommunication.isCallInProgress())
                activity.showCallActivity();
        } else if (callType == R.id.fab_call_back_type) {
            appCommunication.startCallBackSelectingCallerId(activity, phoneNumber, name);
        }
    }

    /** Closes the call screen; the call itself is ended by the caller. */
    public void stopCall(BaseActivity activity) {
        releaseScreen(activity);
        // Also closes an open call screen when some other activity was passed in.
        if (CallActivity.instance != null)
            CallActivity.instance.finish();
    }

    /** Blanks the screen (no picture, lowest brightness, no touches) or shows it again. */
    public void setScreenHidden(BaseActivity activity, Boolean hidden) {
        if (activity == null)
            return;
        // Window changes must run on the UI thread, so callers may use any thread, but the change
        // happens after this returns.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            window.getDecorView().setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            if (hidden)
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // 0 is the darkest setting; BRIGHTNESS_OVERRIDE_NONE hands brightness back to the
            // system.
            attributes.screenBrightness = hidden ? 0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(attributes);
        });
    }

    /** The call is over: the screen is shown again, and the call screen closes. */
    public void releaseScreen(BaseActivity activity) {
        setScreenHidden(activity, Boolean.FALSE);
        if (activity instanceof CallActivity)
            activity.finish();
    }
}
