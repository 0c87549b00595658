/*
 * Wraps the engine's UserAccount singleton for sign-in and user state, and keeps caller ids, the
 * selected caller id and inbox message statuses in Settings. Dialogs and toasts go to
 * BaseActivity.currentActivity on the UI thread, so they can be requested from any thread; a toast
 * falls back to the app context when no screen is current. The low-balance path chains them:
 * handleLowBalance shows a dialog whose buy button calls buyCredit, which ends in a toast.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import billing.Billing;
import logging.AppLog;
import shared.MobileVoip.EventLog;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.WebCallDirect.R;

/** The signed-in user: what the user may do, the user's caller ids, and messages to the user. */
public class UserControl {
    public enum Permission { SendMessage, CallBack, CallVoip, LocalAccess }

    private final Context context;
    private final Settings settings;

    public UserControl(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    /** Signs in; true when the account service accepted the name and password. */
    public boolean logOn(String user, String password) {
        // The account service answers with a code, and only 0 counts as success.
        return UserAccount.getInstance().LogOn(user, password) == 0;
    }

    public IUserAccount.UserState getUserState() {
        return UserAccount.getInstance().GetUserState();
    }

    /** Every permission is given while the user is logged on. */
    public boolean isAllowed(Permission permission) {
        // The permission argument is not read, so every permission gets the same answer.
        return getUserState() == IUserAccount.UserState.LoggedOn;
    }

    public UserInfo getUserInfo() {
        UserInfo info = new UserInfo();
        info.sUserName = UserAccount.getInstance().GetUserName();
        return info;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return IConfigurationStorage.ApplicationType.WebCallDirect;
    }

    /** The selected caller id, "" when none. */
    public String getCallerId() {
        return settings.getString("callerid", "");
    }

    /** A new list of the user's caller ids. */
    public ArrayList<String> getCallerIds() {
        String ids = settings.getString("callerids", "");
        // Stored as one string joined by "\n": "111\n222" becomes [111, 222]. The list is new on
        // each call, so changing it stores nothing.
        return ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split("\n")));
    }

    public void addCallerId(String callerId) {
        ArrayList<String> ids = getCallerIds();
        // Empty ids and ids already listed are ignored, so the stored list holds no duplicates.
        if (!callerId.isEmpty() && !ids.contains(callerId)) {
            ids.add(callerId);
            settings.putString("callerids", TextUtils.join("\n", ids));
        }
    }

    public void selectCallerId(String callerId) {
        // The list of caller ids is left as it is; adding to it is addCallerId's job.
        settings.putString("callerid", callerId);
    }

    /** No tariff rating is known to the app, so the rating is null. */
    public TariffInfo getTariffInfo() {
        return new TariffInfo();
    }

    /** The GSM call that lets the server see the SIM's number has ended. */
    public void onAutoVerifyCallEnded(String number) {
        EventLog.instance.log(EventLog.Category.Phone, "Auto verify call to " + number + " ended");
    }

    /** Keeps the status of an inbox message under its id. */
    public void updateMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        // Stored as the status's id under "NotiboxStatus_" plus the message id, so a newer status
        // for the same message replaces the older one.
        settings.putInt("NotiboxStatus_" + message.id, status.getId());
    }

    /** Offers to buy credit when buying credit is enabled; returns whether it was offered. */
    public boolean handleLowBalance() {
        // With buy_credit switched off nothing is shown, and false tells the caller so.
        if (!MobileApplication.instance.preferences.isEnabled(Preferences.PreferenceKey.buy_credit))
            return false;
        // The later button has no listener, so it only closes the dialog.
        showDialog(context.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                context.getString(R.string.comm_buy_credit_message),
                new Dialog.Button(context.getString(R.string.comm_buy_credit_button), (dialog, which) -> buyCredit()),
                new Dialog.Button(context.getString(R.string.Global_ButtonTextLater), null));
        return true;
    }

    /** Buys credit through the store and tells the user the outcome. */
    public boolean buyCredit() {
        // The store's answer is returned as it is and also picks the toast text.
        boolean bought = Billing.getInstance().buyCredit(BaseActivity.currentActivity);
        showToast(context.getString(bought ? R.string.comm_credit_bought : R.string.comm_credit_not_bought), Toast.LENGTH_LONG, Gravity.CENTER);
        return bought;
    }

    /** A dialog on the current screen; a null button is left out. Without a screen it is only logged. */
    public void showDialog(String title, String message, Dialog.Button positive, Dialog.Button negative) {
        // The screen is read on the calling thread, and that same screen is used when the dialog
        // is built later.
        Activity activity = BaseActivity.currentActivity;
        if (activity == null) {
            AppLog.warning("USER", "No screen for dialog: " + title + ": " + message);
            return;
        }
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
            if (positive != null)
                builder.setPositiveButton(positive.text, positive.listener);
            if (negative != null)
                builder.setNegativeButton(negative.text, negative.listener);
            builder.show();
        });
    }

    /** gravity 0 keeps the toast's default place. */
    public void showToast(String text, int duration, int gravity) {
        Activity activity = BaseActivity.currentActivity;
        Context toastContext = activity != null ? activity : context;
        // Posting to the main looper lets background threads show toasts; the toast appears after
        // this method returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast toast = Toast.makeText(toastContext, text, duration);
            if (gravity != 0)
                toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }

    public void showMessage(String title, String message, int duration, int gravity) {
        // The title becomes the first line of the toast text.
        showToast(title + "\n" + message, duration, gravity);
    }

    public static class UserInfo {
        public String sUserName;
    }

    public static class TariffInfo {
        /**
         * Boxed so that null can mean no rating, as getTariffInfo leaves it.
         */
        public Float rating;
    }

    public static class Dialog {
        public static class Button {
            final String text;
            final DialogInterface.OnClickListener listener;

            public Button(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }
}
