/*
 * Coordinates the app's calls and messages: VoIP calls through CallControl, peer-to-peer sessions
 * through P2P, two-leg phone-to-phone calls through Phone2PhoneControl, local access numbers
 * dialed with the system phone app, and SMS through Sms. The engine reports back through the
 * CallInfo callbacks implemented here, and each change of call state, P2P state, charge or
 * phone-to-phone progress goes out to the UI as an Android broadcast. The controllers handed to
 * initialize must be in place before any call, SMS or broadcast handler runs, since most paths
 * dereference userControl, settings, simController, p2pController, toneController or
 * audioController. Calls into the engine singletons are bracketed by CLock myLock and myUnlock,
 * and the P2P state machine is serialized on stateLock. When a call ends, a pending CallLog is
 * built first and then inserted exactly once, either without charge by waitForCharge or with
 * charge and duration by TotalCharge, whichever reaches it first.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.debugsettings.DebugSettingsFragment;
import account.LoginFragment;
import calls.AudioController;
import calls.CallLogger;
import calls.PhoneAddress;
import calls.SendResult;
import dialer.DialerFragment;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;
import logging.AppLog;
import logging.DebugLog;
import logging.EnrichmentControl;
import monitoring.CallMonitor;
import screens.CallerIdFragment;
import screens.DiagnoseFragment;
import screens.FeedbackFragment;
import screens.NotiboxFragment;
import screens.RegisterFragment;
import screens.WizardFragment;
import tracing.TraceLog;
import verification.VerificationIds;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.BroadcastCallbacks;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventLog;
import shared.MobileVoip.MobileApplication;

// app communication control

public class AppCommunicationControl implements CallInfo {
    /**
     * Created in the constructor and receives every handler from registerBroadcastReceivers before
     * register() activates them.
     */
    private BroadcastCallbacks callbacks;
    private Context context;
    private String ownNumber;
    private ToneController toneController;
    private AudioController audioController;
    private UserControl userControl;
    private P2PController p2pController;
    private CallLogger callLogger;
    private Settings settings;
    private SimController simController;
    /**
     * Never assigned after construction; callers get call state through the broadcasts and getters
     * instead.
     */
    private CallListener listener = null;
    /**
     * Written only by setCurrentCallState, which compares the old value against the new one to
     * decide on teardown and startup. Idle and Ended both count as no active VoIP call in
     * isCallInProgress.
     */
    private CallState callState = CallState.Idle;
    private CallDirection callDirection = CallDirection.None;
    /**
     * Holds -1 whenever the state was set through the one-argument setCurrentCallState.
     */
    private int callEndCause;
    /**
     * Session id returned by CallControl.StartCall; sendDtmf, stopCall and audioDeviceStopped
     * address the engine with it, so it stays valid only for the latest VoIP call.
     */
    private int systemReference;
    private Date callStartTime;
    /**
     * Read and written under stateLock in onP2PEvent and getP2PState; the other readers use it
     * directly.
     */
    private P2PState p2pState = P2PState.idle;
    private final Object stateLock = new Object(); // used to synchronize 'p2pState' variable
    /**
     * Overwritten by every IP2P callback, so endP2PSession always ends the session that reported
     * last.
     */
    private int p2pSystemReference;
    private String incomingNumber;
    private String incomingName;
    Timer timer;
    /**
     * The one pending call log entry, or null when nothing waits to be inserted. prepareCallLog
     * fills it and processCallLog or processPostponedCallLog inserts and clears it.
     */
    private CallLog callLog;
    /**
     * Maps the SMS session id from Sms.SendSms to its record, so ISmsResult can update the same
     * record when the server answers.
     */
    private Hashtable<Integer, Messaging.SmsRecord> smsRequests;
    /**
     * Null unless setUdpDisruption received two nonzero intervals; the call-state hooks check for
     * null before using it.
     */
    DisruptionMonitor udpDisruption;
    /**
     * Non-null exactly while a phone-to-phone call runs; startPhone2PhoneCall refuses a second one
     * and isCallInProgress counts it as a call.
     */
    Integer phone2PhoneSession;
    /**
     * Id of the outstanding local access request; requestLocalAccess cancels it before asking
     * again and both result callbacks clear it.
     */
    Integer localAccessRequest;
    int pendingCount;
    private String currentPhoneNumber;
    private String currentContactName;
    /**
     * Stored by setDisplayState and read back by getDisplayState; each call end resets it to 0.
     */
    private int notificationState;
    /**
     * Formatted setup charge from the last Charge callback; unlike chargeText it is not cleared
     * when a call ends.
     */
    String chargeSetup;
    /**
     * Cached symbol for the account currency, filled lazily by getCurrencySymbol.
     */
    private String currencySymbol;
    /**
     * Static, so the activity passed to the last startCall is shared by every instance.
     */
    static BaseActivity currentActivity;
    private String chargeText;
    private String pendingCallerId;
    /**
     * Set through setBusy; while true, startCall and startPhone2PhoneCall refuse with a toast.
     */
    boolean callBlocked;
    private String autoVerifyNumber;
    /**
     * Separate preferences file whose "Allowed" flag handleMissingCallerId reads to decide whether
     * calls without a caller ID may proceed.
     */
    SharedPreferences preferences;
    private boolean phoneStateListening;
    /**
     * Reflects the system phone's call state from phoneStateListener; an incoming P2P session is
     * refused while it is true.
     */
    private boolean phoneBusy;
    /**
     * Persisted under "smswarned" so the missing caller ID warning for SMS appears only once, even
     * across restarts.
     */
    private boolean smsWarned;
    /**
     * Persisted under "calleridwarned" so the missing caller ID warning for calls appears only
     * once.
     */
    private boolean callerIdWarned;
    /**
     * Set just before a local access number is dialed; the next idle phone state reports the end
     * of that call to simController.
     */
    private boolean localAccessCallPending;
    /**
     * Set just before the auto verification number is dialed; the next idle phone state hands
     * autoVerifyNumber to userControl.
     */
    private boolean autoVerifyPending;
    /**
     * Guard that keeps processCallLog and processPostponedCallLog from inserting the same entry
     * twice.
     */
    private boolean insertingCallLog;

    /**
     * The broadcast handlers and the phone state listener are attached here, while the controllers
     * arrive later through initialize.
     */
    public AppCommunicationControl(Context context, String ownNumber) {
        timer = new Timer();
        smsRequests = new Hashtable<>();
        callLog = null;
        udpDisruption = null;
        phone2PhoneSession = null;
        localAccessRequest = null;
        pendingCount = 0;
        currentPhoneNumber = "";
        currentContactName = "";
        notificationState = 0;
        currencySymbol = null;
        chargeText = "";
        pendingCallerId = null;
        autoVerifyNumber = "";
        phoneStateListening = false;
        phoneBusy = false;
        smsWarned = false;
        callerIdWarned = false;
        localAccessCallPending = false;
        autoVerifyPending = false;
        insertingCallLog = false;
        chargeSetup = "";

        this.context = context;
        this.ownNumber = ownNumber;

        // Handlers are subscribed first and register() is called after, so every action is known
        // when the receiver becomes active.
        callbacks = new BroadcastCallbacks(context);
        registerBroadcastReceivers(callbacks);
        callbacks.register();

        // Without the READ_PHONE_STATE permission this attaches nothing, and phoneBusy stays
        // false.
        registerPhoneStateListener();

        // Opened with MODE_PRIVATE, so only this app reads and writes the "Allowed" flag.
        preferences = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
    }

    /**
     * Copies the SIM operator code from simController into LocalAccess; requestLocalAccess calls
     * it when simController still reports -1.
     */
    private void updateSimOperatorCode() {
        int simOperatorCode = simController.getSimOperatorCode();
        LocalAccess localAccess = LocalAccess.getInstance();
        localAccess.SetSIMImsiOperatorCode(simOperatorCode);
    }

    /**
     * Stores the flag and broadcasts it with the same string as action and extra key, so listening
     * screens can show or hide call controls.
     */
    private void setPhoneBusy(boolean busy) {
        DebugLog.trace(this,"SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
        EventLog.instance.log(EventLog.Category.Phone, busy ? "Phone is busy" : "Phone is not busy");

        // Stored before the broadcast, so a receiver that calls back into this class already sees
        // the new value.
        phoneBusy = busy;
        Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
        context.sendBroadcast(intent);
    }

    /**
     * Every non-idle state handles a reset event by stopping p2pController and returning to idle,
     * so this leaves the state machine idle in all cases.
     */
    @Override
    public void resetP2PState() {
        // Skipped when idle, because idle ignores reset and the call would only send a redundant
        // P2P broadcast.
        if (p2pState != P2PState.idle) {
            P2PEvent event = new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine");
            onP2PEvent(event);
        }
    }

    /**
     * Starts a callback only when both numbers are non-empty and differ; in any other case nothing
     * happens and the caller gets no feedback.
     */
    private void startCallBackWithCallerId(Context context, String phoneNumber, String callerId) {
        // A caller ID equal to the dialed number is refused, since both legs of the callback would
        // ring the same phone.
        if (callerId != null && phoneNumber != null && callerId.length() != 0 && phoneNumber.length() != 0 && !callerId.equals(phoneNumber)) {
            // start callback with callerid
            startPhone2PhoneCall(callerId, phoneNumber);
        }
    }

    /**
     * Until the local access wizard is completed, the wizard is shown with the number and name as
     * arguments instead of requesting a number; afterwards the number is stored and requested
     * right away.
     */
    private void startLocalAccess(Context context, String phoneNumber, String callerName) {
        LocalAccess localAccess = LocalAccess.getInstance();
        boolean wizardCompleted = localAccess.GetWizardCompleted();
        // GetWizardCompleted turns true only after completeWizard has called SetWizardCompleted.
        if (wizardCompleted == false) {
            try {
                // The cast needs a FragmentActivity; any other context ends in the
                // ClassCastException branch and the wizard is not shown.
                FragmentActivity activity = (FragmentActivity) context;
                Fragment newfragment = new WizardFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phonenumber", phoneNumber);
                bundle.putString("name", callerName);
                newfragment.setArguments(bundle);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_pane, newfragment, WizardFragment.class.getName());
                // Added to the back stack so Back returns to the screen that started the call.
                transaction.addToBackStack(WizardFragment.class.getName());
                transaction.commit();
            }
            catch (ClassCastException e) {
                // Only logged, so with a non-fragment context the request is dropped silently.
                AppLog.info("CONTROL", "Can't get the fragment manager with this");
            }
        }
        else
        {
            // store the number which started the local access for later use
            storeRunningLocalAccessNumber(phoneNumber, callerName);
            // Requested only after the number and name are stored, so the stored values match the
            // request in flight.
            requestLocalAccess(phoneNumber);
        }
    }

    /**
     * The phoneStateListening flag limits this to one registration; without the permission the
     * flag stays false, so a later call can register once permission is granted.
     */
    private void registerPhoneStateListener() {
        try {
            // A second registration would deliver each phone state change twice.
            if (!phoneStateListening) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Checked first because listening for call state needs READ_PHONE_STATE; without
                // it nothing is registered.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    phoneStateListening = true;
                }
            }
        } catch (Throwable ex) {
            AppLog.exception("MobileVoip", "", ex);
        }

    }

    /**
     * Asks the Play in-app review API for a review flow; the request completes asynchronously and
     * launchReviewFlow decides whether to show it.
     */
    private void requestReviewFlow() {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener receives the finished task, so launchReviewFlow can check isSuccessful
        // before using its result.
        request.addOnCompleteListener(task -> AppCommunicationControl.this.launchReviewFlow(manager, task));
    }

    /**
     * Tracks the system phone. A ringing or off-hook GSM call marks the phone busy, and going off
     * hook ends the app's own calls, since the system call takes the audio.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Every state change ends in setPhoneBusy, so receivers always learn the current busy
        // value, even for states not handled in the switch.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AppLog.info("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Back to idle means the GSM call that made the phone busy is over.
                    phoneBusy = false;

                    // ensure that the dual sim map is updated
                    simController.updateDualSimMap(true);
                    // Only one pending flag is handled per idle event. If both were set, auto
                    // verification waits for the next idle state.
                    if (localAccessCallPending) {
                        simController.onLocalAccessCallEnded();
                        localAccessCallPending = false;
                    } else if (autoVerifyPending) {
                        AppLog.info("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                        // userControl is reached under the engine lock, as in the other paths that
                        // call into it.
                        CLock.getInstance().myLock();
                        try {
                            userControl.onAutoVerifyCallEnded(autoVerifyNumber);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        autoVerifyPending = false;
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    phoneBusy = true;
                    break;

                // Off hook means the user answered or placed a GSM call, so the app's VoIP and P2P
                // calls are ended to free the audio.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneBusy = true;
                    // stopAnyCalls treats Ended as active too, so a VoIP call still left in Ended
                    // is ended again here.
                    stopAnyCalls();
                    break;
            }

            // Called for every state, so the broadcast also repeats an unchanged value.
            setPhoneBusy(phoneBusy);

            DebugLog.trace(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
        }
    };

    /**
     * Saves the number and name in the current activity's private preferences, falling back to the
     * last activity; with neither available, nothing is stored.
     */
    private void storeRunningLocalAccessNumber(String phoneNumber, String callerName) {
        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.lastActivity;

        // With no activity the values are dropped without a log line.
        if (activity != null) {
            // Activity.getPreferences gives a file private to that activity's class, so a reader
            // must look in the preferences of the same activity type.
            SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                AppLog.info("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + phoneNumber + ", name: " + callerName);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("ActiveLocalAccessNumber", phoneNumber);
                editor.putString("ActiveLocalAccessName", callerName);
                // commit writes synchronously, so the values are on disk before requestLocalAccess
                // starts.
                editor.commit();
            }
        }
    }

    /**
     * Persists the flag at once, so a restart does not show the SMS warning again.
     */
    private void markSmsWarned() {
        smsWarned = true;
        settings.putBoolean("smswarned", smsWarned);
    }

    /**
     * Returns eUnknownError without sending when SMS is not permitted, or on the first attempt
     * without a caller ID, which only shows the warning. Otherwise each recipient is sent to in
     * turn and the result of the last one is returned; an empty list also returns eUnknownError.
     */
    public SendResult sendSms(ArrayList<Recipient> contactInfo, final String text, final BaseActivity currentActivity) {
        DebugLog.trace(this,"SendSms - Number of recipients[%d] text[%s] ", contactInfo.size(), text);
        AppLog.info("APPCOM", "[" + getClass().getName() + "] > SendSms() ->  - Number of recipients: " + contactInfo.size() + " text: " + text);

        // Denied sends leave only an event log entry, without any dialog.
        if (userControl.isAllowed(UserControl.Permission.SendMessage) == false) {
            EventLog.instance.log(EventLog.Category.VCCB, "Sms not permitted");
            return SendResult.eUnknownError;
        }

        // Stays eUnknownError when contactInfo is empty, because the loop body never runs.
        SendResult result = SendResult.eUnknownError;

        CLock.getInstance().myLock();
        try {
            String callerId = userControl.getCallerId();
            // Only the first attempt without a caller ID is stopped, since markSmsWarned sets
            // smsWarned. For example, a user with no caller ID gets the dialog on the first send
            // and a plain send on the second.
            if ((callerId == null || callerId.contentEquals("")) && smsWarned == false) {
                markSmsWarned();
                // The dialog offers choosing a caller ID now, or later, which leads to a second
                // dialog about sending without one.
                userControl.showDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                        new UserControl.Dialog.Button(
                            context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks the screen that manages caller IDs to open its
                                    // selection.
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }
                        ),
                        new UserControl.Dialog.Button(
                                context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The click runs later on the UI thread, outside the lock
                                        // of sendSms, so the engine lock is taken again here.
                                        CLock.getInstance().myLock();
                                        try {

                                            // display a dialog with information that the sms will be send without the selected callerid
                                            userControl.showDialog(
                                                    context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                                    String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userControl.getUserInfo().sUserName),
                                                    new UserControl.Dialog.Button(
                                                            context.getResources().getString(R.string.Global_ButtonTextOk),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // The OK button only broadcasts the request to send
                                                                    // without a caller ID; this method does not resend
                                                                    // anything itself.
                                                                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                                    context.sendBroadcast(intent);
                                                                }
                                                            }
                                                    ),
                                                    null
                                            );

                                        } finally {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                }
                        )
                );

                // Nothing was sent, so eUnknownError is returned while the dialog stays open.
                return result;
            }

            // Each recipient gets its own session id and its own record, so results come back one
            // by one through ISmsResult.
            for(Recipient information : contactInfo) {
                DebugLog.trace(this,"SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", information.phoneNumber, information.name, text);
                EventLog.instance.log(EventLog.Category.User, String.format(Locale.US, "SendSms to %s (%s): %s", information.phoneNumber, information.name, text));

                // One-element array used as an out parameter for the session id chosen by the
                // engine.
                int[] sessionId = {0};
                AppLog.info("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + information.phoneNumber + " text: " + text);
                // fromCode maps the engine's numeric status onto SendResult.
                result = SendResult.fromCode(Sms.getInstance().SendSms(sessionId, information.phoneNumber, text));

                // The record's status follows the request result: success means the request was
                // accepted, not that the SMS was delivered.
                Messaging.SmsRecord record = new Messaging.SmsRecord(new PhoneAddress(information.phoneNumber), new Date(), text, result == SendResult.eNoError ? Messaging.SmsRecord.Status.sendRequestSuccess : Messaging.SmsRecord.Status.sendRequestFailed, Messaging.SmsRecord.Direction.outgoing);
                // Failed requests are stored too, so the message list shows them with
                // sendRequestFailed.
                simController.addSms(record);
                if (result == SendResult.eNoError) {
                    // Only accepted requests are kept for ISmsResult; a repeated session id
                    // replaces the older record.
                    smsRequests.put(sessionId[0], record);
                } else {
                    EventLog.instance.log(EventLog.Category.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // With several recipients a failure followed by a success reports eNoError.
        return result;
    }

    /**
     * Does nothing unless a CallActivity exists. On the UI thread, it finds the call screen's top
     * fragment when the app is in the foreground, or the active fragment otherwise, and tells it
     * that the call ended. With no fragment and the app in the background, ScreenManager stops the
     * call. The tag argument is only logged.
     */
    private void stopActiveCall(String sFragmentTag) {
        AppLog.info("CONTROL", "StopActiveCall -> FragmentTag: " + sFragmentTag);
        // Without a CallActivity no call screen is open, so there is nothing to update.
        if (CallActivity.instance != null) {
            BaseActivity activity = BaseActivity.currentActivity;
            if (activity == null)
                activity = BaseActivity.lastActivity;

            try {
                AppLog.info("CONTROL", "App is beeing shown");
                final BaseActivity currentActivity = activity;

                // Fragment lookups and transactions must happen on the main thread, and the engine
                // callbacks may arrive on another.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Class componentType = null;
                        BaseFragment fragment = null;
                        // Checked once, so the same value decides both the fragment lookup and the
                        // background fallback.
                        boolean bIsAppInForeground = isAppInForeground(currentActivity);
                        if (bIsAppInForeground == true) {
                            AppLog.info("CONTROL", "App is on foreground, show call activity");
                            // Brings up the call screen first, unless the current activity is
                            // already the call screen or it is already shown.
                            if (currentActivity instanceof CallActivity == false && false == BaseActivity.isCallActivityShown())
                            {
                                currentActivity.showCallActivity();
                            }
                            // The fragment is searched in CallActivity, not in currentActivity,
                            // since the call screen hosts ActiveCallFragment and
                            // DebugSettingsFragment.
                            FragmentManager fragmentManager = CallActivity.instance.getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                // The top back stack entry's name is used as the fragment tag,
                                // which works when fragments are added with the same name for
                                // both.
                                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                                fragment = (BaseFragment) fragmentManager.findFragmentByTag(entry.getName());
                                componentType = fragment != null ? fragment.getClass() : null;
                            }
                        } else
                            AppLog.info("CONTROL", "App is on background, show call activity");

                        // Also taken when the app is in the background, since then no back stack
                        // lookup was made.
                        if (fragment == null) {
                            fragment = CallActivity.instance.activeFragment;
                            if (fragment != null)
                                componentType = fragment.getClass();
                        }

                        // A fragment of any other type is left alone, and the call screen is not
                        // changed.
                        if (fragment != null) {
                            // Compared by exact class, so subclasses of these fragments do not
                            // match.
                            if (componentType == ActiveCallFragment.class)
                                ((ActiveCallFragment)fragment).onCallEnded();
                            else if (componentType == DebugSettingsFragment.class)
                            {
                                ((DebugSettingsFragment)fragment).endCall();
                            }
                        } else if (!bIsAppInForeground)
                        {
                            // Reached only in the background with no fragment; in the foreground
                            // with no fragment nothing is done.
                            AppLog.info("CONTROL", "App is not beeing shown, just stop the call");
                            // ScreenManager takes care of stopping the call when no call screen
                            // fragment can be told.
                            ScreenManager.getInstance().stopCall(currentActivity);
                        }
                    }
                });
            } catch (Throwable ex) {
                AppLog.exception("MobileVoip", "", ex);
            }
        }
    }

    /**
     * Inserts the pending call log entry without charge or duration. End, stopCall,
     * audioDeviceStopped and the wait-for-charge broadcast all call it, so TotalCharge afterwards
     * finds no entry to complete.
     */
    private void waitForCharge() {
        if (callLog != null) {
            AppLog.info("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog: nr: " + callLog.number + ", date: " + callLog.date.toString());
            // processCallLog reaches callLogger and the shared call log fields, so it runs under
            // the engine lock.
            CLock.getInstance().myLock();
            try {
                processCallLog(callLog);
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            AppLog.info("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
        }
    }

    /**
     * Replaces any earlier pending entry, so an entry not yet inserted is lost when a new one is
     * prepared.
     */
    private void createCallLog(Date date, String phonenumber, String name) {
        callLog = new CallLog(date, phonenumber, name);
    }

    /**
     * Each started call gets a fresh UUID in settings; sendKvdmLogging reads it, so every log line
     * of one call carries the same id.
     */
    private void generateUniqueCallId() {
        String sUniqueCallId = UUID.randomUUID().toString();
        // Stored in settings rather than in a field, so other components reading "UNIQUECALLID"
        // see the current call's id.
        settings.putString("UNIQUECALLID", sUniqueCallId);
    }

    /**
     * Takes the service out of the foreground and removes its notification; when no bound service
     * is reachable, nothing happens.
     */
    private void stopForegroundService() {
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.lastActivity;

        // stop the foreground service
        if (activity != null && activity.getServiceConnection().isBound()) {
            // The argument true removes the notification along with the foreground state.
            activity.getServiceConnection().getService().stopForeground(true);
        }
    }

    /**
     * Keeps the first id from VerificationIds in settings under "VerificationAppIdentity";
     * initialize runs this after settings is assigned.
     */
    private void generateVerificationAppId() {
        VerificationIds verificationIds = new VerificationIds(context);
        ArrayList<String> outId = verificationIds.getIds();
        // get(0) needs at least one id in the returned list.
        AppLog.info("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: "+outId.get(0));

        // store verification app id in settings
        settings.putString("VerificationAppIdentity", outId.get(0));
    }

    /**
     * Builds the ongoing call notification and makes the bound service a foreground service with
     * notification id 1. Tapping opens CallActivity, and the hang-up action broadcasts the
     * end-call action that registerBroadcastReceivers turns into stopCall. A date starts a
     * chronometer from that time.
     */
    private void createActiveCallNotification(Context context, String sNumber, Date date) {
        AppLog.info("APPCOM", "[" + getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

        // The same action string is subscribed in registerBroadcastReceivers, which links this
        // button to stopCall.
        Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
        Intent callActivityIntent = new Intent(context, CallActivity.class);
        // The "activecall" extra lets CallActivity open straight into the running call.
        callActivityIntent.putExtra("activecall", true);
        callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        { // Call Activity
            // From API 31 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, callActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        String channel = "";
        // Notification channels exist from API 26; on older versions the channel id stays "" and
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }
        // The same builder settings are repeated in startActiveCallNotification, which only
        // differs in text, action and notification id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(sNumber);

        // Ongoing and not auto-cancelled, so the user cannot swipe the notification away during a
        // call.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // Rebuilding the notification on Connected does not alert again.
        builder.setOnlyAlertOnce(true);

        // Stop active call action (call hang up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_ONE_SHOT lets the hang-up action fire only once; request code 1 keeps it apart
            // from the content intent's code 0.
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
        }

        // The content intent opens the call screen when the notification body is tapped.
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        // A null date, as while dialing, leaves the time at 0 with no chronometer.
        builder.setWhen(0L);
        // Connected passes callStartTime here, so the chronometer counts from the moment the call
        // was connected.
        if (date != null) {
            builder.setWhen(date.getTime());
            builder.setUsesChronometer(true);
        }

        // Failures from building or starting the foreground service are only logged, so a call
        // continues without its notification.
        try {
            Notification notification = builder.build();
            BaseActivity activity = BaseActivity.currentActivity;
            if (activity == null)
                activity = BaseActivity.lastActivity;

            if (activity != null && activity.getServiceConnection().isBound()) {
                // From API 34 the foreground service type is passed explicitly; the microphone
                // type matches a service that records call audio.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Id 1 is shared by dialing and connected calls, so the Connected notification
                    // replaces the dialing one.
                    activity.getServiceConnection().getService().startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                }
                else
                {
                    activity.getServiceConnection().getService().startForeground(1, notification);
                }
            } else {
                // Without a bound service the notification is built but never shown.
                AppLog.error("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  " + "Activity: " + (activity == null ? "NULL" : activity) + " or Service is not bound!");
            }
        }
        catch (Throwable ex) {
            AppLog.exception("MobileVoip", "", ex);
        }
    }

    /**
     * call back notification
     * @param context
     * @param sParty
     * @param sOtherParty
     * @param date
     */
    private void startActiveCallNotification(Context context, String sParty, String sOtherParty, Date date) {
        // Phone-to-phone counterpart of createActiveCallNotification: the text names both legs,
        // the hang-up action broadcasts End_CallBack, which leads to onCallEndCallBack, and the
        // notification id is 2. Unlike createActiveCallNotification, the startForeground call here
        // is not wrapped in a try block, so its exceptions reach the caller.
        Intent endCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
        Intent callActivityIntent = new Intent(context, CallActivity.class);
        callActivityIntent.putExtra("activecall", true);
        callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        { // Call Activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, callActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        String channel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        // Both parties are shown, since the service connects party A to party B.
        builder.setContentText(sParty + " - " + sOtherParty);

        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);

        // Stop active call action (call hang up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT)));
        }

        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setWhen(0L);
        if (date != null) {
            builder.setWhen(date.getTime());
            builder.setUsesChronometer(true);
        }

        // Built outside a try block, so errors reach startPhone2PhoneCall.
        Notification notification = builder.build();
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.lastActivity;

        // Without a bound service no notification is shown.
        if (activity != null && activity.getServiceConnection().isBound()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Id 2 keeps this notification separate from the VoIP call's id 1.
                activity.getServiceConnection().getService().startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
            else
            {
                activity.getServiceConnection().getService().startForeground(2, notification);
            }
        }
    }

    /**
     * The channel has IMPORTANCE_LOW, so the notification shows without a sound. Creating a
     * channel whose id already exists does not change its importance, so calling this for each
     * notification leaves the existing channel's importance as it is.
     */
    private String createNotificationChannel() {
        String channelId = "call_service";
        String channelName = "My Background Service";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Maps each broadcast action to its handler. The constructor calls this with its own
     * BroadcastCallbacks before register(), and being public it can also fill another
     * subscription.
     */
    public void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Sent by the "Later" button of the missing caller ID dialog in handleMissingCallerId,
        // carrying call type, number and contact name.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                // Missing CallType falls back to the VoIP button id.
                int iCallType = intent.getIntExtra("CallType", R.id.fab_voip_type);
                String aPhoneNumber = intent.getStringExtra("PhoneNumber");
                String aCallerName = intent.getStringExtra("ContactName");
                // Uses the static currentActivity, so the call starts on whatever activity is
                // current when the broadcast arrives.
                ScreenManager.getInstance().startCall("Dialer", iCallType, aPhoneNumber, aCallerName, BaseActivity.currentActivity);
            }
        });

        // The hang-up action of the VoIP call notification lands here.
        subscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                AppLog.info("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");

                // stopCall runs even when the notification outlived the call; its state changes
                // then repeat for a call that is already over.
                stopCall();
            }
        });

        // The hang-up action of the phone-to-phone notification lands here.
        subscription.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                onCallEndCallBack();
            }
        });

        // Visible push messages open a dialog through showPushNotificationDialog.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                AppLog.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
                showPushNotificationDialog(intent);
            }
        });

        // Proxy pushes are applied without any UI through handleSilentPush.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                AppLog.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");

                // Counted in analytics only while the application instance exists.
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1L);
                }

                // handleSilentPush catches parse errors itself, so a malformed push only leaves
                // log lines.
                handleSilentPush(intent);
            }
        });

        // Start-test pushes are only logged.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                AppLog.info("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
            }
        });

        // Opens the screen that a push's ViewType names. It is sent by the push dialog's main
        // button with all the push's extras.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                String targetUrl = intent.getStringExtra("Url");
                String sViewType = intent.getStringExtra("ViewType");
                // Stays Unknown without a ViewType, which ends in the default branch and opens the
                // notification list.
                PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

                AppLog.info("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);

                // Integer.parseInt throws on a non-numeric ViewType, and nothing here catches it.
                if (sViewType != null)
                    eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));

                // Every branch goes through BaseActivity.currentActivity, so the push needs an
                // activity in front.
                switch (eViewType) {
                    case Notibox:
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
                        break;
                    case Feedback:
                        BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Feedback", null);
                        break;
                    case Register:
                        BaseActivity.currentActivity.showFragment(RegisterFragment.class, null, null, "Register", null);
                        break;
                    case TopUp:
                        // TopUp and BuyCredit need a logged-on user; otherwise the login screen
                        // opens instead and the handler returns.
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        // Top-up is a navigation item, selected instead of a fragment being
                        // pushed.
                        BaseActivity.currentActivity.selectNavigationItem(R.id.nav_topup, null);
                        break;
                    case CallerId:
                        BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "CallerID", null);
                        break;
                    case Diagnose:
                        BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                        break;
                    case BuyCredit:
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        // check if cart supports buy credit product
                        if (MobileApplication.instance.preferences.isEnabled(Preferences.PreferenceKey.buy_credit)) {
                            CLock.getInstance().myLock();
                            // The debug section brackets buyCredit so its log lines group
                            // together.
                            DebugLog.beginSection();
                            try {
                                userControl.buyCredit();
                            }
                            finally {
                                DebugLog.endSection();

                                CLock.getInstance().myUnlock();
                            }
                        }
                        break;
                    case Contacts:
                        BaseActivity.currentActivity.selectNavigationItem(R.id.nav_contacts, null);
                        break;
                    case Dialpad:
                        BaseActivity.currentActivity.showFragment(DialerFragment.class, null, null, "Dialer", null);
                        break;
                    case History:
                        BaseActivity.currentActivity.selectNavigationItem(R.id.nav_history, null);
                        break;
                    case Login:
                        BaseActivity.currentActivity.showFragment(LoginFragment.class, null, null, "Log In", null);
                        break;
                    case Url:
                    {
                        // The push's Url extra is opened in a browser when some app can handle it;
                        // otherwise a toast says the site could not be opened.
                        Uri parsedUri = Uri.parse(targetUrl);
                        if (parsedUri == null)
                            return;
                        Intent openWebsiteIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                        // Checked first, so the normal case of no browser gives a toast instead of
                        // an exception.
                        boolean websiteAvailable = BaseActivity.canHandleIntent(BaseActivity.currentActivity, openWebsiteIntent);
                        if (websiteAvailable) {
                            try {
                                // The browsable category limits the match to apps that may safely
                                // open links.
                                openWebsiteIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                BaseActivity.currentActivity.startActivity(openWebsiteIntent);
                            } catch (ActivityNotFoundException anfe) {
                                // Still caught, because the handler list can change between the
                                // check and startActivity.
                                userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                            }
                        } else {
                            userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        }
                    }
                    break;
                    // Unknown or unsupported view types fall back to the notification list.
                    default:
                        AppLog.info("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
                        break;
                }
            }
        });

        // Lets other components force the pending call log to be written without charge.
        subscription.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                AppLog.info("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
                waitForCharge();
            }
        });
    }

    /**
     * set the controllers used by this class
     */
    public void initialize(ToneController tone, UserControl mgr, P2PController p2p, CallLogger logger, Settings config, SimController simController, SimController simController1, SimController simController2, AudioController audioController, Preferences preferences) {
        // All controllers are plain assignments; simController1, simController2 and preferences
        // are not kept.
        this.toneController = tone;
        this.p2pController = p2p;
        this.callLogger = logger;
        this.userControl = mgr;
        this.settings = config;
        this.simController = simController;
        this.audioController = audioController;
        // The warned flags come from settings, so warnings shown in an earlier run stay
        // suppressed.
        smsWarned = config.getBoolean("smswarned", false);
        callerIdWarned = settings.getBoolean("calleridwarned", false);
        // Needs settings, so it runs after settings is assigned.
        generateVerificationAppId();
    }

    /**
     * set current Call state and broadcast it
     *
     * @param state Call state
     */
    public void setCurrentCallState(CallState state) {
        // Passes -1 as end cause, which callEndCause then holds.
        setCurrentCallState(state, -1);
    }

    /**
     * Called with endCause -1 by the one-argument form. The teardown block runs only when
     * moving from an active state into Ended or Idle. For example, Connected to Ended runs it, and
     * the following Ended to Idle in stopCall does not run it again.
     */
    public void setCurrentCallState(CallState eCurrentCallState, int endCause)
    {
        // Both the old and new state are traced, since the teardown and startup below depend on
        // the pair.
        DebugLog.trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, eCurrentCallState, endCause);

        AppLog.info("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, endCause));
        EventLog.instance.log(EventLog.Category.VoipOut, "Call is " + eCurrentCallState.toString());

        // block / unblock display while a call is active
        if (eCurrentCallState == CallState.Dialing || eCurrentCallState == CallState.Ringing|| eCurrentCallState == CallState.Connected)
            BaseActivity.keepScreenOn( true );
        else
            BaseActivity.keepScreenOn( false );

        // Teardown unblocks contact enrichment, ends audio, ends the UDP disruption monitor,
        // updates the call screen and stops the foreground service.
        if (eCurrentCallState == CallState.Ended || eCurrentCallState == CallState.Idle) {
            // Guarded so Ended followed by Idle tears down only once.
            if (callState != CallState.Ended && callState != CallState.Idle)
            {
                // Unblock Contact Enrichment when call ends
                EnrichmentControl.getInstance().unblock();
                // Enrichment was blocked when dialing started; unblocking here pairs with that.
                EventLog.instance.log(EventLog.Category.Connectivity, "Unblock Contact Enrichment " );

                // audioController hears about the end before the call screen is updated.
                audioController.onCallEnded();
                // Only present when setUdpDisruption set up a monitor.
                if (udpDisruption != null)
                    udpDisruption.onDisconnect();

                AppLog.info("CONTROLER", "[" + getClass().getName() + "] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");
                // The fragment tag is only logged by stopActiveCall.
                stopActiveCall(ActiveCallFragment.class.getName());
                // The ongoing call notification disappears together with the foreground state.
                stopForegroundService();
            }
        }

        // Startup runs only on entering Dialing from another state. A repeated Dialing would
        // otherwise block enrichment again and call onDialing on a monitor that is no longer
        // Stopped, which throws.
        if (callState != CallState.Dialing && (eCurrentCallState == CallState.Dialing)) {
            // Block Contact Enrichment when call will be started
            EnrichmentControl.getInstance().block(5);
            // The 5 passed to block is handed to EnrichmentControl unchanged.
            EventLog.instance.log(EventLog.Category.Connectivity, "Block Contact Enrichment " );

            // Audio is prepared as soon as dialing starts, before the call rings.
            audioController.onCallStarted();
            // Starts the disruption countdown from the moment of dialing.
            if (udpDisruption != null)
                udpDisruption.onDialing();
        }

        // Assigned only after the checks above, because they compare against the old state.
        callState = eCurrentCallState;
        // Kept with the state so a reader of both sees the cause of the latest change.
        callEndCause = endCause;

        // send broadcast
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        // The broadcast carries the numeric state, the current number and the call direction, so
        // receivers need no call back into this class.
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getValue());
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentPhoneNumber);
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getValue());

        DebugLog.trace(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        // Sent for every change, even a repeat of the same state.
        context.sendBroadcast(intent);
    }

    /**
     * The start time feeds both prepareCallLog and the notification's chronometer.
     */
    @Override
    public void Connected(int iSystemReference) {
        DebugLog.trace(this, "Connected - iSystemReference=%d", iSystemReference);
        EventLog.instance.log(EventLog.Category.VCCB, "Call connected");
        // Stays set until processCallLog clears it after the log entry is written.
        callStartTime = new Date();
        setCurrentCallState(CallState.Connected);
        // Id 1 again, so the dialing notification is replaced by one with a running chronometer.
        createActiveCallNotification(context, currentPhoneNumber, callStartTime);
    }

    /**
     * Moving into Ringing changes nothing but the state and its broadcast, since only Dialing
     * triggers startup.
     */
    @Override
    public void Ringing(int iSystemReference) {
        DebugLog.trace(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventLog.instance.log(EventLog.Category.VCCB, "Call ringing");
        // Ringing keeps the screen on, like Dialing and Connected.
        setCurrentCallState(CallState.Ringing);
    }

    /**
     * The order matters here. prepareCallLog must run before setCallInfo clears the number.
     * Otherwise the pending log gets an empty number, and processCallLog skips it.
     */
    @Override
    public void End(int iSystemReference, int iEndCause, String sInfo) {
        // Remote end of a VoIP call: builds the pending log, clears the call info, plays a tone,
        // shows a message for known failure causes, reports analytics and then moves to Ended.
        DebugLog.trace(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);
        // Must run while currentPhoneNumber still holds the called number.
        prepareCallLog();
        String sCallEndMessage = null;
        // Clears the number and name before Ended is broadcast, so the END broadcast carries an
        // empty number.
        setCallInfo("", null);
        setDisplayState(0);
        EventLog.instance.log(EventLog.Category.VCCB, "Call end, cause=" + iEndCause);
        // The tariff text is cleared so the next call does not show it; chargeSetup stays.
        chargeText = "";

        // Cause 2 is the busy case, as the switch below names it; every other cause gets the
        // normal end tone.
        if (iEndCause == 2) {
            toneController.playBusy();
        } else {
            toneController.playEnd();
        }

        String sEndCause;
        // Maps the numeric cause to a log name and, for failures, to a message text from
        // ErrorServerInfo. Cause 1 (normal) and unknown causes show nothing; 8 and 9 share the
        // invalid number text.
        switch (iEndCause) {
            case 1:
                sEndCause = "Normal (" + iEndCause + ")";
                break;
            case 2:
                sEndCause = "Busy (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                sEndCause = "NoAnswer (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                sEndCause = "SystemFailure (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                // Cause 7 is the low-balance case.
                sEndCause = "BalanceTooLow (" + iEndCause + ")";
                // A message appears only when handleLowBalance reports that it did not handle the
                // low balance itself.
                if (!userControl.handleLowBalance()) {
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                }
                break;
            case 8:
            // Both codes are treated as an invalid number.
            case 9:
                sEndCause = "InvalidNumber (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                sEndCause = "SIP_Unauthorized (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                sEndCause = "SIP_PaymentRequired (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                sEndCause = "SIP_Unspecified_Error (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            case 16:
                sEndCause = "Timeout (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 17:
                sEndCause = "NetworkFailure (" + iEndCause + ")";
                sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            // Unknown causes are still logged with their number, for example "Unknown (6)".
            default:
                sEndCause = "Unknown (" + iEndCause + ")";
                break;
        }

        // Only failure causes set a message, so a normal end shows no dialog.
        if (sCallEndMessage != null) {
            userControl.showMessage(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), sCallEndMessage, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // Analytics are skipped when the application instance is gone.
        if (MobileApplication.instance != null) {
            String sEventLabel;
            // For cause 4 the device maker and model replace the click label, so failures can be
            // grouped by device.
            if (iEndCause == 4) {
                sEventLabel = "Device: " + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
            } else {
                sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            }
            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause, sEventLabel, 1L);
            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);
            DebugLog.trace(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel);
            EventLog.instance.log(EventLog.Category.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel));
        }

        // The trace records the end cause and the message shown, if any.
        TraceLog.log("CallEnded", "[End] Call ended -> sEndCause: " + sEndCause + ", Reason: " + sCallEndMessage);

        // The unique call id from startCall links this log line to the start request.
        CLock.getInstance().myLock();
        // The IP address and port are empty here because the remote end carries no media details.
        sendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + sEndCause + ", Reason: " + sInfo);
        CLock.getInstance().myUnlock();

        // Ended is set after the message and the logging. The teardown in setCurrentCallState and
        // the P2P stop follow, and the call log is written last.
        setCurrentCallState(CallState.Ended, iEndCause);
        // The P2P media path is stopped after the state change and its teardown.
        p2pController.stop();
        AppLog.info("APPCOM", "[" + getClass().getName() + "] End() > Remote Call is ended -> waitForCharge()");
        // The log is written now without charge; a later TotalCharge finds no entry.
        waitForCharge();
    }

    /**
     * Passes the number to LocalAccess only; the ownNumber field used for call log entries keeps
     * the value from the constructor.
     */
    public void setOwnNumber(String ownNumber) {
        CLock.getInstance().myLock();
        LocalAccess localAccess = LocalAccess.getInstance();
        // Held under the engine lock like every other LocalAccess call here.
        localAccess.SetOwnNumber(ownNumber);
        CLock.getInstance().myUnlock();
    }

    /**
     * Shows a visible push as a dialog, unless its target screen makes no sense now or the
     * notification list is already open. The main button marks the message opened and broadcasts a
     * switch to the push's view; Cancel only reports analytics.
     */
    public void showPushNotificationDialog(final Intent intent) {
        String sTitle = intent.getStringExtra("Title");
        final String sContent = intent.getStringExtra("Content");
        String sButtonText = intent.getStringExtra("Button");
        String sViewType = intent.getStringExtra("ViewType");
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
        final String messageStatusId = intent.getStringExtra("MessageStatusId");
        final String messageStatusCreated = intent.getStringExtra("MessageStatusCreated");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(112);

        // Pushes without a title fall back to their subject.
        if (sTitle == null || sTitle.isEmpty())
            sTitle = intent.getStringExtra("Subject");

        // Without a button text the main button reads "OK".
        if (sButtonText == null || sButtonText.isEmpty())
            sButtonText = "OK";

        // A non-numeric ViewType throws here, before the dialog is shown.
        if (sViewType != null)
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));

        // 0 means no message status is reported when the user opens the push.
        int messageId = 0;
        long createDate;

        // If the id parses but the creation time does not, messageId keeps the parsed value and
        // createDate falls back to 0; a missing id leaves both at 0.
        try {
            messageId = Integer.parseInt(messageStatusId);
            createDate = Long.parseLong(messageStatusCreated);
        } catch (Throwable ex) {
            AppLog.warn("APPCOM", "Failed to convert message status info, error: ", ex);
            // Falls back to 0 when the creation time cannot be read.
            createDate = 0L;
        }

        final int finalMessageId = messageId;
        final long finalCreateDate = createDate;

        // Some pushes are suppressed: login and register offers for a logged-on user, and top-up
        // offers when top-up is disabled.
        switch (eViewType) {
            case Login:
            case Register:
                // A logged-on user has no use for a login or register prompt.
                if (userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                    AppLog.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;

            case TopUp:
                // The preference decides whether top-up is offered at all.
                boolean isTopUpAllowed = MobileApplication.instance.preferences.isEnabled(Preferences.PreferenceKey.show_mobile_top_up);
                if (isTopUpAllowed == false) {
                    AppLog.info("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
                break;
            default:
                break;
        }

        // Falls back to the last activity, so a push arriving in the background can still check
        // the current screen.
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.lastActivity;

        AppLog.info("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");

        // The current screen check needs both an activity and the application instance.
        if (activity != null && MobileApplication.instance != null) {
            try {
                String sCurrentFragment = activity.getCurrentFragmentName();
                AppLog.info("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + sCurrentFragment);
                // With the notification list open, no dialog is shown; the list is told to hide
                // its empty-state label.
                if (sCurrentFragment.contentEquals(NotiboxFragment.class.getName()) == true) {
                    // Hide [List empty view label] when a new push notification is received
                    Intent hideIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
                    // The extra is set on the received push intent and then copied, so the hide
                    // broadcast carries every push field plus Hide=true.
                    intent.putExtra("Hide", true);
                    hideIntent.putExtras(intent);
                    context.sendBroadcast(hideIntent);
                    // Returns without a dialog, since the list shows the new message itself.
                    return;
                }
            } catch (Exception e) {
                AppLog.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
            }
        }

        // Shown through userControl, which decides where the dialog appears.
        userControl.showDialog(sTitle, sContent,
                new UserControl.Dialog.Button(sButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MobileApplication.instance != null)
                        {
                            // Only a positive id from the push reports the message as opened.
                            if (finalMessageId > 0) {
                                // The message is rebuilt from the push fields with status New, and
                                // updateMessageStatus then marks it Opened.
                                NotiboxMessage message = new NotiboxMessage(finalCreateDate, finalMessageId, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
                                MobileApplication.instance.userAccountControl.updateMessageStatus(message, IUserAccount.OutboxStatus.Opened);
                            }

                            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications), context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened), context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1l);
                            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                        }

                        // Hands the push's extras, including ViewType and Url, to the
                        // switch-to-view handler in registerBroadcastReceivers.
                        Intent switchIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                        // All extras are copied, so the handler reads the same ViewType the dialog
                        // used.
                        switchIntent.putExtras(intent);
                        context.sendBroadcast(switchIntent);
                    }
                })
                , new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only reports that the push was ignored.
                        if (MobileApplication.instance != null) {
                            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications), context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored), context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1l);
                            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications), context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                        }
                    }
                })
        );
    }

    /**
     * Only stored; nothing else in the class reads it besides getDisplayState.
     */
    public void setDisplayState(int iState) {
        notificationState = iState;
    }

    /**
     * Also persisted, so the choice survives a restart.
     */
    public void setCallerIdWarned(boolean callerIdWarned) {
        this.callerIdWarned = callerIdWarned;
        // Settings keep the flag under "calleridwarned", which initialize reads back.
        settings.putBoolean("calleridwarned", callerIdWarned);
    }

    /**
     * The old monitor is reset and its Timer thread ended before it is dropped, which lifts a
     * disruption that is still active. A zero for either argument leaves udpDisruption null, and
     * the call-state hooks then skip the monitor entirely.
     */
    public void setUdpDisruption(int disruptionInterval, int recoveryInterval) {
        CLock.getInstance().myLock();
        try {
            // An old monitor is torn down first, so at most one monitor and one Timer thread
            // exist.
            if (udpDisruption != null) {
                udpDisruption.reset();
                // Timer.cancel ends the monitor's background thread.
                udpDisruption.timer.cancel();
                udpDisruption = null;
            }

            // Either interval being 0 disables the simulation, for example setUdpDisruption(5000,
            // 0).
            if (disruptionInterval != 0 && recoveryInterval != 0) {
                udpDisruption = new DisruptionMonitor(disruptionInterval, recoveryInterval);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fills info with the engine's sent, received, failed and pending counts for one number.
     */
    public void fillSmsInfo(String number, int status, SmsInfo info) {
        int[] sent = new int[1];
        int[] received = new int[1];
        int[] failed = new int[1];
        int[] pending = new int[1];
        // The one-element arrays serve as out parameters for the four counts.
        Sms.getInstance().SmsInfo(number, sent, received, failed, pending);
        info.sent = sent[0];
        info.received = received[0];
        info.failed = failed[0];
        info.pending = pending[0];
    }

    /**
     * Reads the ISO country code of the current call from LocalAccess and turns it into a country
     * name from settings.
     */
    public String getCallCountryName() {
        CLock.getInstance().myLock();
        int isoCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();
        // The settings lookup happens after the lock is released, since it does not touch the
        // engine.
        Settings.CountryInfo countryInfo = settings.getCountryInfo(isoCountryCode);
        // Returns "Unknown" when settings know no country for the code.
        if (countryInfo == null)
            return "Unknown";
        return countryInfo.name;
    }

    /**
     * With caller IDs, shows a picker whose last entry is "Not listed"; picking it opens the
     * add-caller-ID hint, and any other entry goes to listener. Without caller IDs the hint opens
     * directly. The caller's list gains the extra entry.
     */
    void showCallerIdSelection(ArrayList<String> callerIds, SelectionListener listener, String message, final String title, Context dialogContext, String sameNumberMessage) {
        // A null or empty list takes the hint branch at the end.
        if (callerIds != null && callerIds.size() > 0) {
            if (callerIds.size() == 0) {
                userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber), sameNumberMessage,
                        new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextLater), null));
            } else {
                // Callerids found, let the user select one
                callerIds.add("Not listed");
                // The array copy lets the click handler map the clicked index back to its text.
                final String[] items = new String[callerIds.size()];
                callerIds.toArray(items);

                // The dialog is themed on dialogContext, so it must be an activity context able to
                // show dialogs.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(dialogContext, R.style.AlertDialogCustom));
                builder.setTitle(title);
                // With caller IDs A and B the items are A, B and "Not listed"; which 0 or 1
                // selects a caller ID, and which 2 opens the hint.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        if (which < (items.length - 1)) {
                            // Any selection except the last is allowed as callerid
                            if (listener != null)
                                listener.onSelected(items[which], false);
                        } else {
                            // Add Now broadcasts the caller ID request; Later only closes the
                            // dialog.
                            userControl.showDialog(context.getResources().getString(R.string.Global_DialogTitleHint), message,
                                    new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                                    context.sendBroadcast(intent);
                                                }
                                            }),
                                    new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextLater), null));
                        }
                    }
                });

                // create().show() shows the picker at once; this method returns before the user
                // picks.
                builder.create().show();
            }
        } else {
            // No caller Ids, display add caller id dialog
            userControl.showDialog(context.getResources().getString(R.string.Global_DialogTitleHint), message,
                    new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }),
                    new UserControl.Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextLater), null));
        }
    }

    /**
     * Marks the local access wizard finished, so later local access calls skip it and request the
     * number directly.
     */
    public void completeWizard() {
        CLock.getInstance().myLock();

        LocalAccess localAccess = LocalAccess.getInstance();
        // Kept in LocalAccess, so startLocalAccess sees the change on its next call.
        localAccess.SetWizardCompleted();

        CLock.getInstance().myUnlock();
    }

    /**
     * Set by startCall and IP2PIncommingSession, and sent along with the call state and P2P
     * broadcasts.
     */
    public void setCallDirection(CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    /**
     * Currency codes EUR, GBP and USD map to their symbols; any other code gives "".
     */
    private String getCurrencySymbol() {
        // An empty symbol is not treated as cached, so accounts in other currencies query
        // UserAccount on every call.
        if (currencySymbol == null || currencySymbol.length() == 0) {
            String currency = UserAccount.getInstance().GetCurrency();

            DebugLog.trace(this, "GetCurrency = %s", currency);

            // Compared ignoring case, so "eur" also yields the euro sign.
            if (currency.compareToIgnoreCase("EUR") == 0) currencySymbol = "\u20AC";
            else if (currency.compareToIgnoreCase("GBP") == 0) currencySymbol = "\u00A3";
            else if (currency.compareToIgnoreCase("USD") == 0) currencySymbol = "$";
            else currencySymbol = "";
        }
        // Returns the cached symbol after the first known currency was found.
        return currencySymbol;
    }

    /**
     * Format charge
     *
     * @param nTariffMicroCents in microcents
     * @return formatted tariff
     */
    public String formatCharge(long nTariffMicroCents, int iTariffInterval) {
        // The tariff interval argument is not used in the text.
        String sCurrencySymbol = getCurrencySymbol();

        // The pattern prints at least three and at most seven decimals.
        NumberFormat formatter = new DecimalFormat("0.000####");
        // Divides micro units by one million. For example, 1234567 becomes "1.234567" and 5000000
        // becomes "5.000", then inserted with the symbol into the resource format.
        return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), sCurrencySymbol, formatter.format((double)nTariffMicroCents / 1000000));
    }

    /**
     * Format setup charge
     *
     * @param nSetupMicroCents in microcents
     * @return formatted setup charge
     */
    public String formatSetupCharge(long nSetupMicroCents) {
        // Uses the same symbol lookup and the same decimal pattern as formatCharge.
        String sCurrencySymbol = getCurrencySymbol();
        NumberFormat formatter = new DecimalFormat("0.000####");

        // For example, 250000 micro units in euros yields the symbol, a space and "0.250".
        return sCurrencySymbol + " " + formatter.format((double)nSetupMicroCents / 1000000);
    }


    /**
     * End all calls
     */
    @Override
    public void abortAllCalls() {
        // Ends every kind of active call under one engine lock: the P2P session first, then the
        // VoIP call, then the phone-to-phone call.
        AppLog.info("APPCOM", "[" + getClass().getName() + "] AbortAllCalls() > state: " + callState);

        CLock.getInstance().myLock();
        try {
            // The reason "Exit" travels to the engine and into the end event.
            if (p2pState != P2PState.idle)
                endP2PSession("Exit");
            // Skipped in Idle and Ended, which mean no VoIP call is running.
            if (callState != CallState.Idle && callState != CallState.Ended) {
                stopCall();
            }
            // endPhone2PhoneCall also logs the call and clears the session.
            if (phone2PhoneSession != null) {
                endPhone2PhoneCall();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Null until Connected; processCallLog clears it again after inserting an entry.
     */
    public Date getCallStartTime() {
        return callStartTime;
    }

    /**
     * @return CallState
     */
    public CallState getCurrentCallState() {
        // Same value as getCallState.
        return getCallState();
    }

    public CallState getCallState() {
        return callState;
    }

    /**
     * Shows which kind of call set the direction last; it is not reset when a call ends.
     */
    public CallDirection getCallDirection() {
        return callDirection;
    }

    /**
     * @return A string with formatted charge
     */
    public String getChargeText() {
        // Empty until the first Charge of a call, and cleared again when the call ends.
        return chargeText;
    }

    /**
     * Reads the number stored in LocalAccess, not the ownNumber field passed to the constructor.
     */
    public String getOwnNumber() {
        CLock.getInstance().myLock();
        // Read under the engine lock like the other LocalAccess calls.
        String number = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return number;
    }

    /**
     * @return A string with formatted setup charge
     */
    public String getSetupCharge() {
        // Holds the last Charge value, even after the call ended.
        return chargeSetup;
    }

    /**
     * Returns null without a running phone-to-phone call; otherwise the engine's live view of both
     * legs.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation() {
        CLock.getInstance().myLock();
        try {
            return phone2PhoneSession != null ? Phone2PhoneControl.getInstance().GetInformation(phone2PhoneSession.intValue()) : null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Uses stateLock, so the value is never read in the middle of a transition.
     */
    public P2PState getP2PState() {
        synchronized(stateLock) {
            return p2pState;
        }
    }

    /**
     * Holds the last value from setDisplayState, 0 after each call end.
     */
    public int getDisplayState() {
        return notificationState;
    }

    /**
     * Same lookup as getCallCountryName, but for the SIM's country.
     */
    public String getSimCountryName() {
        CLock.getInstance().myLock();
        int isoCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        Settings.CountryInfo countryInfo = settings.getCountryInfo(isoCountryCode);
        if (countryInfo == null)
            return "Unknown";
        return countryInfo.name;
    }

    /**
     * The name stored by setCallInfo; it becomes null once the call info is cleared.
     */
    public String getContactName() {
        return currentContactName;
    }

    /**
     * @return String currentPeerNumber
     */
    public String getPhoneNumber() {
        // The number stored by setCallInfo; it becomes "" once the call info is cleared.
        return currentPhoneNumber;
    }

    /**
     * Returns the active monitor as its settings view, or null when the simulation is off.
     */
    public DisruptionSettings getUdpDisruption() {
        CLock.getInstance().myLock();
        try {
            return udpDisruption;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * True while any of the three call kinds runs; an Ended VoIP call alone does not count.
     */
    public boolean isCallInProgress() {
        // startCall refuses to start while this is true.
        return p2pState != P2PState.idle || ((callState != CallState.Idle) && (callState != CallState.Ended)) || phone2PhoneSession != null;
    }

    /**
     * Applies proxies, well-known hosts and client settings from a silent push to VtpProxies; each
     * list is applied only when present and non-empty.
     */
    public void handleSilentPush(Intent intent) {
        String sViewType = intent.getStringExtra("ViewType");

        // A missing or non-numeric ViewType throws inside this block and lands in the catch below.
        try
        {
            // view type 50 carries proxies, well-known hosts and client settings
            if (Integer.parseInt(sViewType) == 50) {
                // The three lists come as parcelable extras of the push intent.
                ArrayList<Proxy> oParcelableProxies = intent.getParcelableArrayListExtra("proxies");
                ArrayList<Dns> oParcelableDns = intent.getParcelableArrayListExtra("dns");
                ArrayList<Setting> oParcelableSettings = intent.getParcelableArrayListExtra("settings");

                // An empty list is skipped, so existing proxies are never replaced by nothing.
                if (oParcelableProxies != null && oParcelableProxies.size() > 0) {
                    VtpProxies oVoipProxies = VtpProxies.getInstance();
                    oVoipProxies.AddProxies(oParcelableProxies.toArray(new Proxy[oParcelableProxies.size()]));
                }

                if (oParcelableDns != null && oParcelableDns.size() > 0) {
                    VtpProxies oVoipProxies = VtpProxies.getInstance();
                    oVoipProxies.AddWellKnownHosts(oParcelableDns.toArray(new Dns[oParcelableDns.size()]));
                }

                // Client settings go in as a whole array through SetClientSettings.
                if (oParcelableSettings != null && oParcelableSettings.size() > 0) {
                    VtpProxies oVoipProxies = VtpProxies.getInstance();
                    oVoipProxies.SetClientSettings(oParcelableSettings.toArray(new Setting[oParcelableSettings.size()]));
                }
            }
        }
        catch(Exception ex)
        {
            // The log text assumes a missing view type, the most common cause of the exception.
            AppLog.info("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);

            // The received proxies are only logged here, never applied.
            ArrayList<Proxy> oParcelableProxies = intent.getParcelableArrayListExtra("proxies");
            if (oParcelableProxies != null) {
                for (Proxy proxy : oParcelableProxies) {
                    AppLog.info("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
                }
            }
        }
    }

    /**
     * Runs the P2P state machine: each state accepts certain event types, starts or stops tones
     * and the P2P controller, and moves to the next state. Events a state does not list leave it
     * unchanged but are still broadcast. Both this object's monitor and stateLock are held for the
     * whole transition.
     */
    public synchronized void onP2PEvent(P2PEvent event) {
        synchronized(stateLock) {
            DebugLog.trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, p2pState);
            // Kept so the broadcast can report the transition from the old state to the new one.
            P2PState lastState = p2pState;

            // Example: in dialing, an alerting event starts the ringback and moves to ringing, and
            // a later accepted event stops it and moves to connected.
            switch (lastState) {
                // From idle only start and incoming events act; an end or reset while idle changes
                // nothing.
                case idle:
                    switch (event.getType()) {
                        case start:
                            // The P2P controller starts before the state changes, for both
                            // outgoing and incoming sessions.
                            p2pController.start();
                            p2pState = P2PState.dialing;
                            break;

                        // An incoming session starts the ringtone until it is accepted or
                        // rejected.
                        case incomming:
                            p2pController.start();
                            toneController.startRinging();
                            p2pState = P2PState.incomming;
                            break;

                    }
                    break;

                // Waking up a device behaves like dialing, except that it waits for the other
                // side's device.
                case dialing:
                case wakingupdevice:
                    switch (event.getType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            // Any end-type event stops the controller and the foreground service
                            // and returns to idle.
                            p2pController.stop();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        // The other side rings, so the caller hears a ringback tone.
                        case alterting:
                            toneController.startRingback();
                            p2pState = P2PState.ringing;
                            break;
                        // Sent when server information reads "wakingupdevices".
                        case wakeup:
                            p2pState = P2PState.wakingupdevice;
                            break;
                    }
                    break;

                // The ringback must be stopped on every way out of this state.
                case ringing:
                    switch (event.getType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            p2pController.stop();
                            // Stopped here, since the ringback runs only in ringing.
                            toneController.stopRingback();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        // accepted comes from the server for an outgoing session; accept is used
                        // for incoming ones.
                        case accepted:
                            toneController.stopRingback();
                            p2pState = P2PState.connected;
                            break;
                    }
                    break;

                // A connected session leaves only through an end-type event.
                case connected:
                    switch (event.getType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            p2pController.stop();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;

                // Here reject ends the session instead of end, so an end event while incoming
                // leaves the state unchanged.
                case incomming:
                    switch (event.getType()) {
                        case error:
                        case ended:
                        case reset:
                        // Rejection stops the ringtone, like the other end-type events.
                        case reject:
                            p2pController.stop();
                            stopForegroundService();
                            toneController.stopRinging();
                            p2pState = P2PState.idle;
                            break;
                        // Accepting stops the ringtone and goes straight to connected.
                        case accept:
                            toneController.stopRinging();
                            p2pState = P2PState.connected;
                            break;

                    }
                    break;
            }

            // Logged even when the state did not change.
            DebugLog.trace(this, "onP2PEvent - transition from %s to %s", lastState, p2pState);
            EventLog.instance.log(EventLog.Category.P2P, "P2P is " + p2pState.toString());
            AppLog.info("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));
            // Every event is broadcast with both states and the call direction, so screens can
            // follow the transition.
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", lastState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getValue());

            // The event adds its own type and extras, such as the other party's number.
            event.fillIntent(intent);

            // Sent while stateLock is held, so a receiver on the same thread sees the new state
            // already stored.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends the digits to the VoIP call that systemReference names.
     */
    public void sendDtmf(String dtmf) {
        DebugLog.trace(this, "SendDTMF - sDtmf=%s", dtmf);

        CLock.getInstance().myLock();

        CallControl callControl = CallControl.getInstance();
        // No check for a running call is made; the engine gets whatever reference the last call
        // left.
        callControl.SendDtmf(systemReference, dtmf);

        CLock.getInstance().myUnlock();
    }

    /**
     * Both values are read by the call state broadcast, prepareCallLog and the notifications.
     */
    @Override
    public void setCallInfo(String phoneNumber, String contactName) {
        this.currentPhoneNumber = phoneNumber;
        this.currentContactName = contactName;
    }

    /**
     * Asks the engine to end the session; on success the end tone plays and an end event drives
     * the state machine. On failure the state stays as it was. Returns the engine status.
     */
    public int endP2PSession(String reason) {
        EventLog.instance.log(EventLog.Category.P2P, "EndSession");

        CLock.getInstance().myLock();
        // Uses the reference stored by the last P2P callback.
        int status = P2P.getInstance().EndSession(p2pSystemReference, reason);

        CLock.getInstance().myUnlock();
        DebugLog.trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSystemReference, reason, status);
        // Only a 0 status counts as success.
        if (status == 0) {
            toneController.playEnd();
            P2PEvent event = new EndEvent(reason);
            onP2PEvent(event);
        } else {
            // The state machine keeps its state, so the user still sees the session as running.
            AppLog.error("P2P", "EndSession failed, result=" + status);
        }
        // The engine status, 0 on success, is returned unchanged.
        return status;
    }

    /**
     * start callback to a given number
     *
     * @return bool true callback was started
     */
    public boolean startCallBackIfAllowed(Context activity, String sNumber, String sName, String callerId) {
        // True only reports the permission; the callback itself may still be skipped by
        // startCallBackWithCallerId.
        boolean bAllowed = false;
        // Without the callback permission nothing changes and false is returned.
        if (userControl.isAllowed(UserControl.Permission.CallBack)) {
            bAllowed = true;
            setCallInfo(sNumber, sName);
            // The call info is set first, so the phone-to-phone call log entry later gets this
            // number and name.
            startCallBackWithCallerId(activity, sNumber, callerId);
        }
        // true when the callback permission allowed it to try.
        return bAllowed;
    }

    /**
     * Dials the auto verification number with the system phone app. The pending flags let the idle
     * phone state report the call's end to userControl.
     */
    public void startAutoVerificationCall(String sAutoVerifyNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A tel: URI makes ACTION_CALL dial the number directly.
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sAutoVerifyNumber)));
        // Checked first so a device without a phone app gets a toast instead of an exception.
        boolean phoneAvailable = BaseActivity.canHandleIntent(context, intent);
        if (phoneAvailable) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // API 23, Android 6
                {
                    // From API 23 CALL_PHONE is a runtime permission and must be granted before
                    // dialing.
                    if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        AppLog.error("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
                        // Request code 7 is passed with the request; this method then returns
                        // without dialing, so the caller must start the call again.
                        ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        // Returns before the pending flags are set, so no auto verification is
                        // expected.
                        return;
                    }
                }

                AppLog.info("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + sAutoVerifyNumber + " to verify SIM number");
                // store that the call was started to verify which sim card is/are available
                autoVerifyPending = true;
                autoVerifyNumber = sAutoVerifyNumber;

                // Both flags were set before dialing, so the idle state after this call is tied to
                // auto verification.
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // Thrown if the phone app vanished after the check.
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } else {
            // Without a phone app a short toast is shown and no flag is set.
            userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Returns true when a dialog was shown and the call must not start now; false means the call
     * may proceed. Applications of type Callmi and users with a caller ID always pass. Anonymous
     * calls can be forbidden outright, and otherwise the missing caller ID warning appears once.
     */
    public boolean handleMissingCallerId(int callType, String phoneNumber, String contactName)
    {
        // The caller ID is read under the engine lock, and the lock is released before any dialog
        // is shown.
        CLock.getInstance().myLock();
        String callerId = userControl.getCallerId();
        CLock.getInstance().myUnlock();

        // do not test callerid for callmi application
        if (userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            // Marks the warning as shown, so it never appears for this application type.
            setCallerIdWarned(true);
            return false;
        }

        // do not test if we still have a callerid saved or in memory
        if (callerId != null && !callerId.equals("")) {
            // With a caller ID there is nothing to warn about.
            return false;
        }

        // anonymous callerid is not allowed
        if (preferences != null ? !preferences.getBoolean("Allowed", false) : false) {
            // Reached only with an empty caller ID, so this inner check does not return.
            if (callerId != null && !callerId.isEmpty()) {
                return false;
            }
            // When "Allowed" is false, this dialog appears on every attempt, unlike the one-time
            // warning below.
            userControl.showDialog(
                    context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                    context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
                    new UserControl.Dialog.Button(
                            context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Select Now asks the caller ID screen to open.
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }
                    ),
                    new UserControl.Dialog.Button(
                            context.getResources().getString(R.string.Global_ButtonTextCancel),
                            new DialogInterface.OnClickListener() {
                                // Cancel closes the dialog; the call is not started.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
            );
            // The call must not start, since anonymous calls are forbidden.
            return true;
        }

        // The one-time warning needs the caller ID feature enabled, no caller ID and no earlier
        // warning.
        if (MobileApplication.instance.preferences.isEnabled(Preferences.PreferenceKey.caller_id) && (callerId == null || callerId.contentEquals("")) && callerIdWarned == false) {
            // Marked before showing, so a second call attempt goes through even if this dialog is
            // still open.
            setCallerIdWarned(true);
            CLock.getInstance().myLock();
            try {
                userControl.showDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                        new UserControl.Dialog.Button(
                                context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }
                        ),
                        new UserControl.Dialog.Button(
                                context.getResources().getString(R.string.Global_ButtonTextLater),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Later sends the call details to the
                                        // START_CALL_NO_CALLERID handler, which starts the call
                                        // without a caller ID.
                                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                        intent.putExtra("CallType", callType);
                                        intent.putExtra("PhoneNumber", phoneNumber);
                                        intent.putExtra("ContactName", contactName);
                                        context.sendBroadcast(intent);
                                    }
                                }
                        )
                );
            } finally {
                CLock.getInstance().myUnlock();
            }

            // The call waits for the user's choice in the dialog.
            return true;
        }

        // Nothing blocks the call.
        return false;
    }

    /**
     * Starts an outgoing VoIP call. Returns false without permission, while blocked, while another
     * call runs, or when the engine refuses; on success it stores the session, sets direction and
     * Dialing, and shows the call notification.
     */
    public boolean startCall(String phoneNumber, String name, BaseActivity activity) {
        CLock.getInstance().myLock();
        // Stored before any check, so even a refused call updates the shared activity.
        currentActivity = activity;
        try {

            // Refused silently, without a toast.
            if (userControl.isAllowed(UserControl.Permission.CallVoip) == false)
                return false;

            // setBusy controls this block.
            if (true == callBlocked) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            // Only one call of any kind may run at a time.
            if (isCallInProgress()) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
                EventLog.instance.log(EventLog.Category.P2P, "Call block - already calling");
                return false;
            }
            else
            {
                // Stored before StartCall, so the Dialing broadcast and the notification carry the
                // number.
                setCallInfo(phoneNumber, name);

                // One-element array used as out parameter for the session id.
                int[] sessionId = new int[1];

                // A new id per attempt, generated before the log line below reads it.
                generateUniqueCallId();

                // The lock is taken again around the logging, nested in the outer lock.
                CLock.getInstance().myLock();
                sendKvdmLogging("", 0, "Call", "Call Requested", "Start Call requested");
                CLock.getInstance().myUnlock();

                CallControl callControl = CallControl.getInstance();
                // Status 0 means the engine accepted the call.
                int status = callControl.StartCall(sessionId, phoneNumber);

                // On failure the call info stays set, but no state or notification changes.
                if (status == 0) {
                    // Stored before the state change, so later calls address this session.
                    systemReference = sessionId[0];
                    setCallDirection(CallDirection.VoIPOut);
                    // Entering Dialing blocks enrichment, starts audio and starts the disruption
                    // countdown.
                    setCurrentCallState(CallState.Dialing);

                    // A null date shows no chronometer; Connected replaces the notification with a
                    // timed one.
                    createActiveCallNotification(context, currentPhoneNumber, null);
                    AppLog.info("MobileVOIP", "Notification sent!");
                } else {
                    // The same toast as for the blocked state, with the error code only in the
                    // logs.
                    userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);

                    String sError = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", status);
                    DebugLog.trace(this, sError);
                    AppLog.error("VPO", sError);
                    return false;
                }

            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }

        // Reached only after a successful StartCall.
        return true;

    }

    /**
     * Lets the user pick a caller ID for a callback; the pick restarts the call through the
     * activity as a callback with that caller ID.
     */
    public void startCallBackSelectingCallerId(final Context context, final String sNumber, final String sName) {
        // Called from the picker, which may open after the calling screen has changed.
        SelectionListener selectionListener = new SelectionListener() {
            @Override
            public void onSelected(final String callerId, boolean byContact) {

                BaseActivity activity = BaseActivity.currentActivity;
                if (activity == null)
                    activity = BaseActivity.lastActivity;

                if (activity != null)
                {
                    // The callback button id selects the callback path in the activity's
                    // startCall.
                    activity.startCall(R.id.fab_call_back_type, sNumber, sName, callerId);
                }
            }
        };

        // The list from userControl gets "Not listed" appended by showCallerIdSelection.
        ArrayList<String> items = userControl.getCallerIds();
        // Also passed is the message for a destination that matches the caller ID.
        showCallerIdSelection(items, selectionListener,
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
                context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
                context,
                context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber)
        );
    }

    /**
     * Ends the VoIP call unless Idle and the P2P session unless idle. The phone state listener
     * calls it when a GSM call goes off hook.
     */
    protected void stopAnyCalls() {
        AppLog.info("APPCOM", "[" + getClass().getName() + "] stopAnyCalls() > state: " + getCallState());
        // Ended counts as active here, unlike in isCallInProgress, so a call left in Ended is
        // ended again.
        if (getCallState() != CallState.Idle) {
            stopCall();
        }
        // Read through getP2PState, so under stateLock.
        if (getP2PState() != P2PState.idle) {
            endP2PSession("Phone off hook");
        }
    }

    /**
     * State moves to Ended before EndCall, so the teardown and the broadcast happen even when
     * EndCall fails. On failure the state stays Ended and the call info is kept. prepareCallLog
     * runs before setCallInfo clears the number, for the same reason as in End.
     */
    public void stopCall() {
        // Also reached from the notification's hang-up action and from abortAllCalls.
        AppLog.info("APPCOM", "[" + getClass().getName() + "] > StopCall()");
        CLock.getInstance().myLock();
        try {
            EventLog.instance.log(EventLog.Category.VoipOut, "User ends call");
            // Teardown and the Ended broadcast happen before the engine is asked to end the call.
            setCurrentCallState(CallState.Ended);
            // Ends the session named by systemReference.
            int status = CallControl.getInstance().EndCall(systemReference);
            chargeText = "";
            // Runs even when EndCall fails, so the log entry is prepared in every case.
            prepareCallLog();
            // Only a successful end clears the call info and reaches Idle.
            if (status == 0) {
                setCallInfo("", null);
                setDisplayState(0);
                // Ended to Idle does not repeat the teardown.
                setCurrentCallState(CallState.Idle);
                // The P2P media path stops after the state reaches Idle.
                p2pController.stop();
                toneController.playEnd();
                MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                        context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            } else {
                // The state stays Ended, so stopAnyCalls will try again.
                AppLog.error("VPO", "StopCall failed, result=" + status);
            }
            AppLog.info("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");
            // Writes the entry prepared above without charge.
            waitForCharge();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Goes straight to Idle without an Ended step. The teardown in setCurrentCallState still runs
     * if the previous state was Dialing, Ringing or Connected.
     */
    public void audioDeviceStopped(String error) {
        // Ends the call after the audio device stopped, for example when another app took the
        // microphone.
        AppLog.info("APPCOM", "[" + getClass().getName() + "] > AudioDeviceStopped() -> error: " + error);
        CLock.getInstance().myLock();
        try {
            EventLog.instance.log(EventLog.Category.VoipOut, "Audio Device stoppped, error: " + error);
            // The engine is told first, so it can end the session with this error.
            CallControl.getInstance().AudioDeviceStopped(systemReference, error);
            chargeText = "";
            setCallInfo("", null);
            setDisplayState(0);
            // Straight from an active state to Idle, so the teardown runs here.
            setCurrentCallState(CallState.Idle);
            p2pController.stop();
            toneController.playEnd();
            AppLog.info("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
            // No prepareCallLog runs on this path, so only an entry prepared earlier is written.
            waitForCharge();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Charge information arrives through Charge instead, so both charge info callbacks are left
     * empty.
     */
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
    }

    /**
     * A failed charge query needs no action, since the call continues without charge text.
     */
    @Override
    public void IChargeInfoFailed(int iSystemReference)
    {
    }

    /**
     * TotalCharge, onhook event arrived and total charge available
     *
     * @param iSystemReference
     * @param bValidTotalCharge
     * @param lChargeMicroCents
     * @param iDurationMs
     */
    @Override
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs) {
        // The duration is in milliseconds.
        DebugLog.trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
        EventLog.instance.log(EventLog.Category.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

        // Only a valid total completes the pending entry with charge and duration; an invalid one
        // leaves it for waitForCharge.
        if (bValidTotalCharge == true) {
            // Complete the call log information
            processPostponedCallLog(lChargeMicroCents, iDurationMs);

            // The review prompt depends on the account's tariff rating.
            UserControl.TariffInfo tariffInfo = userControl.getTariffInfo();
            // Duration above 30 and a positive rating trigger the review request; for example 31
            // with rating 4.5 qualifies, and 20 does not.
            if(iDurationMs > 30 && (tariffInfo != null && (tariffInfo.rating != null && tariffInfo.rating > 0.0f)))
                requestReviewFlow();
        }
    }

    /**
     * A new incoming P2P session: refused as busy while the system phone is busy, otherwise
     * recorded and fed to the state machine as incoming.
     */
    @Override
    public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType sessionType, String otherPartyNr, String otherPartyDisplayName, String sInformation) {
        DebugLog.trace(this,"IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), otherPartyNr, otherPartyDisplayName, sInformation);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PIncommingSession");

        // new incoming session, if already in a call then end this
        // session immediately.
        if (phoneBusy)
        {
            // The busy refusal does not change P2P state or call direction.
            EventLog.instance.log(EventLog.Category.VCCB, "EndSession because Busy");
            DebugLog.trace(this,"IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            // The callResultBusy result tells the caller's side that the line is busy.
            P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
            // Returns without an event, so the UI never sees this session.
            return;
        }

        // The direction is set before the event, so the P2P broadcast carries P2PIncoming.
        setCallDirection(CallDirection.P2PIncoming);

        // Later endP2PSession calls address this session.
        this.p2pSystemReference = iSystemReference;
        this.incomingNumber = otherPartyNr;
        this.incomingName = otherPartyDisplayName;

        // Carries the caller's number, display name and text, which the broadcast passes on.
        P2PEvent event = new IncomingSessionEvent(sessionType, otherPartyNr, otherPartyDisplayName, sInformation, P2PEventType.incomming);
        onP2PEvent(event);
    }

    /**
     * Server information either reports that the other side's device is being woken up, which
     * drives the state machine, or is passed on as an info event that only triggers a broadcast.
     */
    @Override
    public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType sessionType, String otherParty, String sInformation) {
        DebugLog.trace(this,"IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, sessionType.toString(), otherParty, sInformation);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PSessionServerInformation");

        // Each callback stores its reference, so endP2PSession ends the latest session.
        p2pSystemReference = iSystemReference;

        // For wakingupdevices
        if ((sInformation != null) && sInformation.equalsIgnoreCase("wakingupdevices")) {
            // Moves a dialing session to wakingupdevice.
            P2PEvent event = new WakeupEvent(sessionType, otherParty);
            onP2PEvent(event);
        } else {
            // No state accepts info events, so this only broadcasts the text.
            P2PEvent event = new SessionEvent(sessionType, otherParty, sInformation, P2PEventType.info);
            onP2PEvent(event);
        }
    }

    /**
     * The other side is ringing; in dialing this starts the ringback.
     */
    @Override
    public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String otherParty, String sInformation) {
        DebugLog.trace(this,"IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), otherParty, sInformation);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PSessionAlerting");

        p2pSystemReference = iSystemReference;
        // The event's screen text is the server's information string.
        P2PEvent event = new SessionEvent(sessionType, otherParty, sInformation, P2PEventType.alterting);
        onP2PEvent(event);
    }

    /**
     * The other side accepted; the session is also logged as an outgoing call at this moment.
     */
    @Override
    public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String otherParty, String sInformation) {
        DebugLog.trace(this,"IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), otherParty, sInformation);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PSessionAccepted");

        p2pSystemReference = iSystemReference;
        // Moves ringing to connected; in incoming the state machine waits for accept instead.
        P2PEvent event = new SessionEvent(sessionType, otherParty, sInformation, P2PEventType.accepted);
        onP2PEvent(event);

        // Logged without charge or duration, with the system date at acceptance.
        callLogger.insert(new Date(), Calls.OUTGOING_TYPE, ownNumber, otherParty, null, null, null);
    }

    /**
     * An error plays the error tone and ends the session in every non-idle state except those that
     * ignore it.
     */
    @Override
    public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType, String otherParty, int iError, String sErrorString) {
        DebugLog.trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), otherParty, iError, sErrorString);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PSessionError");

        // The tone plays before the state change.
        toneController.playError();
        p2pSystemReference = iSystemReference;
        // The error text goes into the event's info, so the UI can show it.
        P2PEvent event = new SessionEvent(sessionType, otherParty, sErrorString, P2PEventType.error);
        onP2PEvent(event);
    }

    /**
     * Session statistics decide the call log entry through insertCallLog.
     */
    @Override
    public void IP2PCallStatistics(IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult) {
        DebugLog.trace(this,"IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", sessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());

        EventLog.instance.log(EventLog.Category.VCCB, "IP2PCallStatistics");
        // Only call sessions are logged there; other session types are ignored.
        insertCallLog(sessionType, sOtherParty, sOtherPartyName, eSessionResult);
    }

    /**
     * The session ended on the server side; shows the information as a toast, plays the busy or
     * end tone, and feeds an ended event to the state machine.
     */
    @Override
    public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String otherParty, IP2P.SessionResult eSessionResult, String sInformation) {
        DebugLog.trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, sessionType.toString(), otherParty, eSessionResult.toString(), sInformation);
        EventLog.instance.log(EventLog.Category.VCCB, "IP2PEndSession");

        // An empty information string shows no toast.
        if (sInformation.compareTo("") != 0) {
            userControl.showToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // Compared ignoring case, so "Busy" also plays the busy tone.
        if (sInformation.equalsIgnoreCase("busy")) {
            toneController.playBusy();
        } else {
            toneController.playEnd();
        }

        p2pSystemReference = iSystemReference;

        // In incoming, ended also stops the ringtone.
        P2PEvent event = new SessionEvent(sessionType, otherParty, sInformation, P2PEventType.ended);
        onP2PEvent(event);
    }


    /**
     * prepareCallLog runs before setCallInfo clears the number; a log with an empty number (the
     * user already ended the call) is not inserted, as in processCallLog. The END broadcast goes
     * out before any message. BalanceTooLow shows no message of its own. Unlisted causes only set
     * a title, so nothing is shown for them.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation) {
        // The end location tells which side ended the call; it is sent in the broadcast.
        DebugLog.trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);

        // Builds the entry from the call info that startCallBackIfAllowed stored.
        prepareCallLog();
        // An entry with an empty number is skipped, as processCallLog does.
        if (!callLog.number.isEmpty())
            callLogger.insert(callLog.date, Calls.OUTGOING_TYPE, ownNumber, callLog.number, callLog.name, null, null);
        // Stops the P2P media path for the phone-to-phone call.
        p2pController.stop();

        String sCallEndMessage = null;
        // Cleared before the messages, so isCallInProgress is false while they show.
        phone2PhoneSession = null;
        int iEndCause = endCause.getId();

        setCallInfo("", null);
        setDisplayState(0);

        // The END broadcast carries cause and location ids for the call screen.
        Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());

        // Sent before any message, so the call screen can close first.
        context.sendBroadcast(intent);

        // userControl handles low balance with its own flow.
        if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
        {
            userControl.handleLowBalance();
        } else {
            String sCallEndTitle;
            // Each known cause gets a title and text; NoAnswer, Busy and Normal keep the "call
            // ended" title, failures use "call failed".
            switch (endCause) {
                case Normal:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
                    break;
                case NoAnswer:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case Busy:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case InvalidNumber:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                case ServiceNotAllowdForThisLabel:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                case ExternalProtocolCause:
                case SystemFailure:
                case Unknown:
                case NotFound:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sCallEndMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                // Only a title is set, so no message follows.
                default:
                    sCallEndTitle = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;
            }

            // show dialog on main view
            if (sCallEndMessage != null) {
                userControl.showMessage(sCallEndTitle, sCallEndMessage, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }

        // For example, a Busy end with id 3 reads "Busy(3)".
        String sLastEndCause = endCause.toString() + "(" + iEndCause + ")";
        if (MobileApplication.instance != null) {
            String sEndCause = context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sLastEndCause;
            String sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            // track the end cause to total clicks.
            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall), sEndCause, sEventLabel, 1l);

            // track the end cause as firebase event.
            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call), sEndCause);
        }

        // Updates the call screen, with the debug settings tag only logged.
        stopActiveCall(DebugSettingsFragment.class.getName());
    }


    /**
     * Passes the engine's progress for both legs to the UI as one broadcast, with number, state
     * and connected seconds for each side.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation information) {
        Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", information.ASideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", information.ASideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", information.ASideInfo.ConnectedSecs);
        // The charge fields appear only when the leg has a charge; ACHARGEVALID tells receivers
        // whether to read them.
        if (information.ASideInfo.Charge != null) {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", information.ASideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", information.ASideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", information.ASideInfo.Charge.Interval);
        } else {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }

        intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", information.BSideInfo.Nr);
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", information.BSideInfo.State.getId());
        intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", information.BSideInfo.ConnectedSecs);
        if (information.BSideInfo.Charge != null) {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", information.BSideInfo.Charge.SetupCharge);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", information.BSideInfo.Charge.Tariff);
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", information.BSideInfo.Charge.Interval);
        } else {
            intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }

        // Sent for every update, so the call screen refreshes live.
        context.sendBroadcast(intent);
    }

    /**
     * Sms confirmation result
     * @param systemReference
     * @param smsResult
     * @param result
     */
    @Override
    public void ISmsResult(int systemReference, ISms.SmsResult smsResult, String result)
    {
        // The session id matches the one sendSms stored in smsRequests.
        DebugLog.trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemReference, smsResult.toString(), result);
        EventLog.instance.log(EventLog.Category.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));

        // Removed so each server answer is consumed once.
        Messaging.SmsRecord record = smsRequests.remove(systemReference);
        // Success only updates the record's status.
        if (smsResult == ISms.SmsResult.Success) {
            record.status = Messaging.SmsRecord.Status.sendResponseSuccess;
            simController.updateSms(record);
        }
        else {
            record.status = Messaging.SmsRecord.Status.sendResponseFailed;
            simController.updateSms(record);
            // Low balance goes to userControl's buy credit flow instead of an error dialog.
            if (smsResult == ISms.SmsResult.BalanceTooLow) {
                userControl.handleLowBalance();
            } else {
                // Other failures show a generic error dialog with a close button.
                userControl.showDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title)),
                        ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default)),
                        new UserControl.Dialog.Button(
                                context.getResources().getString(R.string.close), null), null);
            }

        }
    }

    /**
     * Ends the local access request and shows a toast for the cause; low balance goes to
     * userControl, and causes not listed show nothing.
     */
    @Override
    public void ILocalAccessResultError(int systemReference, ILocalAccess.ELocalAccessResult localAccessResult, String description) {
        DebugLog.trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", systemReference, localAccessResult.toString(), description);
        String message = null;
        // Cleared first, so requestLocalAccess has nothing to cancel next time.
        localAccessRequest = null;
        // Many server and protocol causes share one generic failure text.
        switch (localAccessResult) {
            case AllGeoNumbersInUseForThisSource:
                message = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case GeoCallServerNotAvailable:
            case GeoCallServerRespTimeout:
            case LoginFailed:
            case QueryServerTimeout:
            case Unspecified:
            case DecodeError:
            case DecodeErrorFromQs:
            case EncodeErrorToQs:
            case MissingIE:
            case MissingMessageType:
            case NoQueryServerAvailable:
            case Unknown:
            case UnsupportedMessageType:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            // No toast; handleLowBalance shows its own prompt.
            case LowBalance:
                userControl.handleLowBalance();
                break;
            case MaxFreeCallsReached:
            case MaxTariffReached:
            case NotFree:
            case Blocked:
            case ConditionRed:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case DestinationNotSupported:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            case GeoNumberNotRecognized:
            case InvalidNumber:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case NoGeoNumberForThisArea:
                message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            case ServiceNotAllowdForThisLabel:
                message = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;
            // Unlisted causes leave message null.
            default:
                break;
        }
        // One long toast in the screen centre.
        if (message != null)
            userControl.showToast(message, Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Stores the formatted tariff and setup charge and broadcasts both for the call screen.
     */
    @Override
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        DebugLog.trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        EventLog.instance.log(EventLog.Category.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

        // Set charge texts.
        chargeText = formatCharge(lTariff, iTariffInterval);
        // Both texts are kept; End and stopCall clear only chargeText.
        chargeSetup = formatSetupCharge(lSetupCharge);

        // The broadcast's receivers must listen for this exact action string.
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        intent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
        intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", chargeSetup);
        context.sendBroadcast(intent);
    }

    /**
     * The server returned a local number; it is dialed with the system phone app, and the next
     * idle phone state reports the end to simController.
     */
    @Override
    public void ILocalAccessResultOk(int systemRef, String numberToUse) {
        DebugLog.trace(this,"ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", systemRef, numberToUse);
        EventLog.instance.log(EventLog.Category.Phone, String.format(Locale.US, "Action call %s", numberToUse));

        // Cleared, since the request is answered.
        localAccessRequest = null;


        // ACTION_CALL dials directly without further confirmation.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", numberToUse)));
        boolean phoneAvailable = BaseActivity.canHandleIntent(context, intent);

        if (phoneAvailable) {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // API 23, Android 6
                {
                    // From API 23 CALL_PHONE is a runtime permission.
                    if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        AppLog.error("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                        // Request code 7 is passed; the number is not dialed, and the request has
                        // to be repeated.
                        ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        return;
                    }
                }

                // Set before dialing, so the next idle state means the local access call ended.
                localAccessCallPending = true;
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } else {
            // Without a phone app a short toast is shown.
            userControl.showToast(context
                    .getResources().getString(R.string.AppUserControl_StartCallFailed),
                    Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Builds the pending entry from the current call info: the connect time when the call
     * connected, otherwise the current time. A null number leaves any earlier entry in place.
     */
    private void prepareCallLog() {
        AppLog.info("APPCOM", "[" + getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + this.callStartTime);
        // callStartTime is set only by Connected, so a call that never connected is logged at the
        // time it ended.
        Date date = this.callStartTime;
        // A connected call keeps its start time, for example a call connected at 10:00 and ended
        // at 10:05 is logged at 10:00.
        if (date != null) {
            createCallLog(date, getPhoneNumber(), getContactName());
        } else {
            // An empty number still creates an entry; insertion then skips it.
            String phonenumber = getPhoneNumber();
            // null stops any new entry, so an earlier one remains pending.
            if (phonenumber != null) {
                createCallLog(new Date(), phonenumber, getContactName());
            }
        }
    }

    /**
     * Inserts the given entry without charge if it is still the pending one, then clears it along
     * with callStartTime.
     */
    private void processCallLog(CallLog callLog) {
        AppLog.info("APPCOM", "[" + getClass().getName() + "] processCallLog");

        // A different entry or an insert already in progress means another path handled it.
        if ((callLog != this.callLog) || (insertingCallLog == true)) {
            DebugLog.trace(this, "processCallLog - No Call log to insert");
            return;
        }

        // Set before inserting, so processPostponedCallLog cannot run the same entry again.
        insertingCallLog = true;

        // Entries with an empty number are dropped instead of inserted.
        if (callLog != null && !callLog.number.isEmpty()) {
            callLogger.insert(callLog.date, Calls.OUTGOING_TYPE, ownNumber, callLog.number, callLog.name, null, null);
        } else {
            AppLog.info("APPCOM", "[" + getClass().getName() + "] mCallLog is not valid!");
        }

        // Both fields are cleared even when nothing was inserted.
        this.callLog = null;
        callStartTime = null;

        // Cleared last, once the entry is gone.
        insertingCallLog = false;
    }

    /**
     * Inserts the pending log with charge and duration. If waitForCharge has already inserted and
     * cleared callLog, this finds null and returns, and the stored entry has no charge.
     */
    private void processPostponedCallLog(long lChargeMicroCents, long lDurationMs) {
        // Called from TotalCharge with the engine's charge and duration.
        AppLog.info("APPCOM", "[" + getClass().getName() + "] processPostponedCallLog()");

        if (callLog == null || insertingCallLog == true) {
            DebugLog.trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %s, mCallLog: %s", lChargeMicroCents, lDurationMs, insertingCallLog, callLog);
            return;
        }

        // Keeps processCallLog from inserting the same entry in parallel.
        insertingCallLog = true;

        // Unlike processCallLog, an empty number is inserted here, and callStartTime is left set.
        callLogger.insert(callLog.date, Calls.OUTGOING_TYPE, ownNumber, callLog.number, callLog.name, lChargeMicroCents, lDurationMs);

        // Cleared, so waitForCharge later finds nothing to write.
        callLog = null;

        insertingCallLog = false;
    }

    /**
     * Sets the call block that startCall and startPhone2PhoneCall check.
     */
    @Override
    public void setBusy(boolean isBusy ) {
        callBlocked = isBusy;
    }

    /**
     * Starts a callback that connects party A with party B. Refused without permission, while
     * blocked or while another phone-to-phone call runs; on success the session is kept and
     * notification 2 is shown.
     */
    public void startPhone2PhoneCall(String partyA, String partyB) {
        CLock.getInstance().myLock();
        try {
            // Refused silently without the callback permission.
            if (!userControl.isAllowed(UserControl.Permission.CallBack)) {
                return;
            }
            if (true == callBlocked) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            // Only one phone-to-phone session at a time.
            if (phone2PhoneSession != null) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            int[] sessionId = new int[1];
            // Returns 0 on success and writes the session id.
            int ret = Phone2PhoneControl.getInstance().StartCall(sessionId, partyA, partyB);
            if (ret == 0) {
                // Boxed into an Integer; null means no session.
                phone2PhoneSession = sessionId[0];

                // A null date gives no chronometer.
                startActiveCallNotification(context, partyA, partyB, null);
            } else {
                // The engine's code is shown in the toast for support.
                userControl.showToast(String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), ret), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Does nothing when there is no session. The call is logged before setCallInfo clears the
     * number, as the end callback that may follow finds it empty; a number already cleared (a
     * VoIP call ended first) is not logged. The session is cleared after EndCall.
     */
    public void endPhone2PhoneCall() {
        // Under the lock, so the session cannot change during the end.
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneSession == null) {
                return;
            }
            // The entry is built from the call info before it is cleared.
            prepareCallLog();
            if (!callLog.number.isEmpty())
                callLogger.insert(callLog.date, Calls.OUTGOING_TYPE, ownNumber, callLog.number, callLog.name, null, null);
            setCallInfo("", null);
            setDisplayState(0);

            // Ends the engine session before the field is cleared.
            Phone2PhoneControl.getInstance().EndCall(phone2PhoneSession);
            p2pController.stop();
            // Cleared last, so isCallInProgress stays true until the engine was told.
            phone2PhoneSession = null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Without the local access permission nothing happens and no message is shown.
     */
    public void startLocalAccessIfAllowed(Context context, String phoneNumber, String callerName) {
        if (userControl.isAllowed(UserControl.Permission.LocalAccess)) {
            startLocalAccess(context, phoneNumber, callerName);
        }
    }

    /**
     * Asks LocalAccess for a local number for this destination. A pending request is cancelled
     * first, and the request id is kept until a result callback arrives.
     */
    public void requestLocalAccess(String sPhoneNumber) {
        CLock.getInstance().myLock();
        try {
            LocalAccess localAccess = LocalAccess.getInstance();
            // Only one request may be in flight.
            if (null != localAccessRequest) {
                localAccess.CancelRequest( localAccessRequest );
                localAccessRequest = null;
            }

            // Checked again here, since this method is public.
            if (userControl.isAllowed(UserControl.Permission.LocalAccess)) {
                // -1 marks an unknown operator code; it is refreshed once from simController.
                int simOperatorCode = simController.getSimOperatorCode();
                // After the refresh the code may still be -1; it is sent as it is.
                if (simOperatorCode == -1) {
                    updateSimOperatorCode();
                    simOperatorCode = simController.getSimOperatorCode();
                }
                // The selected SIM goes with the request, so the number suits the SIM used to
                // dial.
                int sim = simController.getSelectedSim();

                EventLog.instance.log(EventLog.Category.User, String.format(Locale.US, "LocalAccess to %s (%d)", sPhoneNumber, sim));

                int[] requestId = new int[1];
                // 0 means the request is in flight and the answer arrives through a result
                // callback.
                int status = localAccess.RequestLocalAccessNumber(requestId, sPhoneNumber, sim, simOperatorCode);
                if (status != 0) {
                    // 9001 shows a dialog that names the number; 9000 and every other nonzero
                    // status show the failure toast.
                    switch (status) {
                        case 9001:
                            String sTitle = context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle);
                            String sMessage = String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), sPhoneNumber);
                            String sButtonText = context.getResources().getString(R.string.Global_ButtonTextOk);
                            userControl.showDialog(sTitle, sMessage, new UserControl.Dialog.Button(sButtonText, null), null);
                            break;
                        case 9000:
                            userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                        // Same toast as for 9000.
                        default:
                            userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                            break;
                    }
                } else {
                    // Kept so the next request can cancel it.
                    localAccessRequest = requestId[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Inserts a call log entry for a P2P call session
     */
    private void insertCallLog(IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult) {
        // Records statistics of a finished P2P session in the system call log.
        AppLog.info("APPCOM", "[" + getClass().getName() + "] insertCallLog()");

        // Falls back to the last activity, so a permission request can still be shown from the
        // background.
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.lastActivity;

        // Missing call log permissions trigger a request with code 9, but the insert below still
        // runs.
        if (context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            AppLog.error("PERMISSION", "[" + getClass().getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            // Runtime permissions exist from API 23, so the request is made only there.
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
            }
        }

        // Only call sessions go into the call log.
        if (sessionType == IP2P.SessionType.sessionTypeCall) {
            switch (eSessionResult) {
                // A rejected call is logged as missed, like a missed one.
                case Reject:
                    callLogger.insert(new Date(), Calls.MISSED_TYPE, ownNumber, sOtherParty, sOtherPartyName, null, null);
                    break;
                case Accepted:
                case AcceptedOtherDevice:
                    callLogger.insert(new Date(), Calls.INCOMING_TYPE, ownNumber, sOtherParty, sOtherPartyName, null, null);
                    break;
                case Missed:
                    callLogger.insert(new Date(), Calls.MISSED_TYPE, ownNumber, sOtherParty, sOtherPartyName, null, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends one media connection log line with the unique call id through
     * KeyValueDataMessageBuilder; callers take the engine lock around it.
     */
    private void sendKvdmLogging(String sIpAddress, int iPort, String sProtocol, String sStatus, String sReason) {
        AppLog.info("APPCOMM", "SendKvdmLogging > sReason: " + sReason);

        KeyValueDataMessageBuilder kvdBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
        int iPlatform = 3;

        // Falls back to "Missing Call Id" when no call has generated an id yet.
        String sUniqueCallId = settings.getString("UNIQUECALLID", "Missing Call Id");

        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sIpAddress);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port), iPort);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Platform), iPlatform);
        kvdBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueCallId);
        // Each key is added before Send, so the whole line goes out at once.
        kvdBuilder.Send();
        // Release frees the builder after sending.
        kvdBuilder.Release();
    }

    /**
     * True when a process of this package is running with foreground importance.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that counts as background.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Compared by process name, so only the package's main process counts.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hang-up from the phone-to-phone notification: ends the session and updates the call screen.
     */
    public void onCallEndCallBack() {
        // Does nothing if the session already ended.
        endPhone2PhoneCall();
        stopActiveCall(DebugSettingsFragment.class.getName());
    }

    /**
     * Launches the review flow on the current or last activity once the request succeeded; a
     * failed request or no activity shows nothing.
     */
    private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
        // A failed request ends here silently.
        if (task.isSuccessful()) {
            BaseActivity activity = BaseActivity.currentActivity;
            if (activity == null)
                activity = BaseActivity.lastActivity;

            // No activity means the flow cannot be shown.
            if (activity == null)
                return;

            // The flow is shown over the chosen activity.
            Task<Void> flow = manager.launchReviewFlow(activity, task.getResult());
            TraceLog.log("RatingActivity", "Current Activity: " + activity);

            // The completion listener does nothing.
            flow.addOnCompleteListener(flowTask -> AppCommunicationControl.this.onReviewFlowComplete(flowTask));
        }
    }

    /**
     * The review outcome is not used.
     */
    private void onReviewFlowComplete(Task<Void> flowTask) {
    }

    /**
     * Holds one pending call log entry.
     */
    private static class CallLog {
        /**
         * number may be "" when the call info was already cleared; inserts skip such entries.
         */
        public Date date;
        public String number;
        public String name;

        /**
         * The date is either the connect time or the time the entry was built.
         */
        public CallLog(Date date, String number, String name) {
            this.date = date;
            this.number = number;
            this.name = name;
        }

    }

    /**
     * Receives the caller ID chosen in showCallerIdSelection.
     */
    private interface SelectionListener {
        /**
         * local is false for a pick from the list.
         */
        void onSelected(String item, boolean local);
    }

    /**
     * One state of the UDP disruption simulation; each handler returns the next state or throws
     * IllegalStateException when the event is not valid there.
     */
    private interface DisruptionState {
        /**
         * Valid in every state; returns to Stopped, or stays there.
         */
        DisruptionState onReset();

        DisruptionState onStart();

        DisruptionState onRecover();

        DisruptionState onTimeout();
    }

    /**
     * Simulates a UDP outage during a call. The cycle is Stopped, then Pending when dialing
     * starts, then Active once the first timer fires, then Idle once the second timer fires, and
     * back to Stopped when the call ends. For example, setUdpDisruption(5000, 2000) with dialing
     * at t=0 marks UDP as disrupted from 5000 ms to 7000 ms. A transition a state does not accept
     * throws IllegalStateException. So onDialing is only valid in Stopped, and onDisconnect is
     * not valid in Stopped.
     */
    private class DisruptionMonitor implements DisruptionSettings {

        /**
         * Starts in Stopped; every change happens while holding the timer's monitor.
         */
        DisruptionState state = new StoppedState();
        /**
         * One Timer thread per monitor; setUdpDisruption cancels it when the monitor is replaced.
         */
        private final Timer timer = new Timer();
        /**
         * The task scheduled last; a task that is no longer this one does nothing when it fires.
         */
        private TimerTask timerTask = null;
        private int disruptionInterval;
        private int recoveryInterval;

        /**
         * disruptionInterval is the delay from dialing until the disruption starts, and
         * recoveryInterval is how long it lasts. Both are milliseconds handed to Timer.schedule.
         */
        DisruptionMonitor(int disruptionInterval, int recoveryInterval) {
            this.disruptionInterval = disruptionInterval;
            this.recoveryInterval = recoveryInterval;
        }

        /**
         * Exposed through DisruptionSettings, for screens that show the current intervals.
         */
        @Override
        public int getDisruptionInterval() {
            return disruptionInterval;
        }

        @Override
        public int getRecoveryInterval() {
            return recoveryInterval;
        }

        /**
         * TimerTask event to indicate that no bandwith is available for the tested interval.
         */
        private void onTimerExpired() {
            // Runs inside scheduleTimer's task with the timer's monitor already held.
            state = state.onTimeout();
        }

        /**
         * called when the call ends
         */
        public void onDisconnect() {
            // The call monitor is reset before the state machine leaves the disruption.
            CallMonitor.getInstance().reset();

            // Locked with timer so a firing task cannot change the state at the same time.
            synchronized (timer) {
                state = state.onRecover();
            }
        }

        /**
         * Valid only in Stopped; in any other state onStart throws.
         */
        public void onDialing() {
            synchronized (timer) {
                state = state.onStart();
            }
        }

        /**
         * Valid in every state; active disruptions are ended, and any timer is cancelled.
         */
        public void reset() {
            synchronized (timer) {
                state = state.onReset();
            }
        }

        /**
         * Marks UDP as disrupted in the P2P controller.
         */
        private void startDisruption() {
            AppLog.info("MV", "** UDP DISRUPTION STARTED **");
            p2pController.setUdpDisrupted(true);
        }

        /**
         * Clears the disruption in the P2P controller.
         */
        private void stopDisruption() {
            AppLog.info("MV", "## UDP DISRUPTION STOPPED ##");
            p2pController.setUdpDisrupted(false);
        }

        /**
         * Replaces timerTask with a new task that runs onTimerExpired after interval milliseconds.
         */
        private void scheduleTimer(int interval) {
            synchronized (timer) {
                // The task holds no state besides its identity.
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (timer) {
                            // A task cancelled or replaced after it started waiting finds
                            // timerTask changed and does nothing.
                            if (timerTask == this) {
                                onTimerExpired();
                            }
                        }

                    }
                };
                // A one-shot schedule; a second timeout needs a new task.
                timer.schedule(timerTask, interval);
            }
        }

        /**
         * This cancels the task only, so the Timer can schedule the next call's task. Clearing
         * timerTask makes a task that is already past its wait return without effect.
         */
        private void cancelTimer() {
            // Under the same lock as the task, so clearing takes effect before any pending run.
            synchronized (timer) {
                if (timerTask != null)
                    timerTask.cancel();
                timerTask = null;
            }
        }

        /**
         * Disruption is over for this call; only call end or reset are valid.
         */
        private class IdleState implements DisruptionState {

            /**
             * A new call cannot start while the disruption of the last one is still waiting for
             * its end.
             */
            @Override
            public DisruptionState onStart() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onReset() {
                return this;
            }

            /**
             * The call ended after the disruption; no timer is left to cancel.
             */
            @Override
            public DisruptionState onRecover() {
                return new StoppedState();
            }

            @Override
            public DisruptionState onTimeout() {
                throw new IllegalStateException();
            }

        }

        /**
         * Waiting for the disruption to begin.
         */
        private class PendingState implements DisruptionState {

            @Override
            public DisruptionState onStart() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onRecover() {
                cancelTimer();
                return new StoppedState();
            }

            @Override
            public DisruptionState onReset() {
                cancelTimer();
                return new StoppedState();
            }

            /**
             * First timer fired: UDP is disrupted and the recovery timer starts.
             */
            @Override
            public DisruptionState onTimeout() {
                startDisruption();
                scheduleTimer(recoveryInterval);
                return new ActiveState();
            }

        }

        /**
         * UDP is disrupted until the recovery timer fires or the call ends.
         */
        private class ActiveState implements DisruptionState {

            @Override
            public DisruptionState onStart() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onRecover() {
                stopDisruption();
                cancelTimer();
                return new StoppedState();
            }

            @Override
            public DisruptionState onReset() {
                stopDisruption();
                cancelTimer();
                return new StoppedState();
            }

            /**
             * Second timer fired: disruption ends, and the next call end moves to Stopped.
             */
            @Override
            public DisruptionState onTimeout() {
                stopDisruption();
                return new IdleState();
            }

        }

        /**
         * No call active; only a dialing start or a reset are valid.
         */
        private class StoppedState implements DisruptionState {

            /**
             * The delay counts from the moment dialing started.
             */
            @Override
            public DisruptionState onStart() {
                scheduleTimer(disruptionInterval);
                return new PendingState();
            }

            /**
             * A call end while Stopped is not expected and throws.
             */
            @Override
            public DisruptionState onRecover() {
                throw new IllegalStateException();
            }

            @Override
            public DisruptionState onReset() {
                return this;
            }

            @Override
            public DisruptionState onTimeout() {
                throw new IllegalStateException();
            }

        }

    }

    /**
     * Incoming session event; adds the caller's display name to the broadcast.
     */
    private class IncomingSessionEvent extends SessionEvent {
        public String otherPartyName;

        public IncomingSessionEvent(IP2P.SessionType type, String party, String name, String screentext, P2PEventType eventType) {
            super(type, party, screentext, eventType);
            otherPartyName = name;
        }

        /**
         * Called through fillIntent, after the session extras from the superclass.
         */
        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    /**
     * End event sent by endP2PSession, carrying the reason text.
     */
    private class EndEvent extends InfoEvent {
        public EndEvent(String information) {
            super(information, P2PEventType.end);
        }
    }

    /**
     * Reset event sent by resetP2PState, carrying the reason text.
     */
    private class ResetEvent extends InfoEvent {
        public ResetEvent(String information) {
            super(information, P2PEventType.reset);
        }
    }

    /**
     * Event with a text that goes into the broadcast as event info.
     */
    private class InfoEvent extends P2PEvent {
        public String eventInfo;

        public InfoEvent(String information, P2PEventType eventType) {
            super(eventType);
            eventInfo = information;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", eventInfo);
        }
    }

    /**
     * Event of a P2P session, with the other party's number and session type.
     */
    private class SessionEvent extends InfoEvent {
        public String otherPartyNumber;
        public IP2P.SessionType sessionType;

        public SessionEvent(IP2P.SessionType type, String party, String screentext, P2PEventType eventType) {
            super(screentext, eventType);
            otherPartyNumber = party;
            sessionType = type;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNumber);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Device wakeup event; it carries number and session type but no info text.
     */
    private class WakeupEvent extends P2PEvent {

        public String otherPartyNumber;
        public IP2P.SessionType sessionType;

        public WakeupEvent(IP2P.SessionType type, String party) {
            super(P2PEventType.wakeup);
            otherPartyNumber = party;
            sessionType = type;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNumber);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Base of all P2P events; fillIntent writes the event type, then each subclass adds its own
     * extras through the addExtras chain.
     */
    private class P2PEvent {

        private P2PEventType type;

        public P2PEvent(P2PEventType eventType) {
            type = eventType;
        }

        public P2PEventType getType() {
            return type;
        }

        /**
         * Called once by onP2PEvent for the broadcast.
         */
        public void fillIntent(Intent intent) {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", type.getValue());
            // Each override calls super first, so every level's extras are present.
            addExtras(intent);
        }

        /**
         * The base class adds no extras beyond the event type.
         */
        protected void addExtras(Intent intent) {
        }
    }

    /**
     * Numeric values are sent in the broadcast, so receivers map them back with the same numbers.
     * info and stats change no state.
     */
    enum P2PEventType {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        /**
         * Constant per event type, as sent in the broadcast.
         */
        private final int value;

        P2PEventType(int type) {
            value = type;
        }

        public int getValue() {
            return value;
        }
    }
}
