/*
 * Shared activity base that routes every screen change through one fragment-replace path and
 * tracks which activity is visible. showFragment, openScreen, selectNavigationItem and the
 * detail-screen callback all end in show, which replaces a pane's fragment tagged by class name,
 * either pushes to or clears the back stack, then sets the title bar. The static currentActivity
 * is set in onResume and cleared in onPause, lastActivity is set in onResume and cleared in
 * onDestroy, so currentActivity is non-null only while some activity is resumed. Each instance
 * binds CallService from onCreate to onDestroy and listens for the caller-id broadcast only
 * between onResume and onPause.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.ScreenManager;
import app.debugsettings.DebugSettingsFragment;
import dialer.DialerFragment;
import screens.CallerIdFragment;
import shared.MobileVoip.BroadcastCallbacks;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * Base of the app's activities. Screens are fragments in the pane R.id.main_pane, tagged and put
 * on the back stack under their class name. The activity in front is currentActivity, the last one
 * that was in front lastActivity. Each activity binds the call service while it exists.
 */
public class BaseActivity extends FragmentActivity implements BaseFragment.OnDisplayDetailFragmentListener {
    /**
     * Static and shared by all activities: set in onResume and reset to null in onPause only if it
     * still points at the pausing activity, so a newer activity's entry is not wiped.
     */
    public static BaseActivity currentActivity;
    /**
     * Also set in onResume but cleared only in onDestroy, so it can point at a paused activity
     * that still exists.
     */
    public static BaseActivity lastActivity;
    /**
     * Package-private so CallActivity can flip it in onStart and onStop; read through
     * isCallActivityShown.
     */
    static boolean callActivityShown;

    /**
     * One connection per activity instance; its service stays null until onServiceConnected runs
     * after the bindService call in onCreate.
     */
    private final CallService.Connection serviceConnection = new CallService.Connection();
    /**
     * Created anew on each onResume and unregistered in onPause.
     */
    private BroadcastCallbacks broadcastCallbacks;

    /** Keeps the screen of the activity in front on, or lets it go off. */
    public static void keepScreenOn(final boolean on) {
        // The static is read once into a local, so the posted Runnable works on the same activity
        // even if onPause later clears currentActivity; with no resumed activity the call does
        // nothing.
        final BaseActivity activity = currentActivity;
        if (activity == null) {
            return;
        }
        // Window flags are changed on the UI thread, so the change is posted there and callers may
        // be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /** Whether some installed activity takes the intent. */
    public static boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the ones
        // startActivity can reach with an implicit intent; an empty result means false.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Whether the call screen is visible. */
    public static boolean isCallActivityShown() {
        return callActivityShown;
    }

    public CallService.Connection getServiceConnection() {
        return serviceConnection;
    }

    /** The title bar, or null when the activity has none. */
    public Toolbar getTitleBar() {
        return (Toolbar) findViewById(R.id.title_bar);
    }

    /**
     * Shows a new screen of the class in the main pane. navigationItemId (may be null) is marked
     * as the selected navigation item, a non-null title goes to the title bar; clearBackStack TRUE
     * empties the back stack first and does not add to it.
     */
    public void showFragment(Class<? extends Fragment> fragmentClass, Bundle arguments, Integer navigationItemId, String title, Boolean clearBackStack) {
        // Built through the manager's fragment factory, so a custom factory set on the manager is
        // used; the class needs a public no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
        fragment.setArguments(arguments);
        if (navigationItemId != null) {
            markNavigationItem(navigationItemId);
        }
        show(R.id.main_pane, fragment, title, clearBackStack);
    }

    /** Opens a screen of the class in the main pane, on top of the current one. */
    public void openScreen(Class<? extends Fragment> screenClass, Bundle arguments) {
        // clearBackStack FALSE pushes the new screen, so Back returns to the one below.
        showFragment(screenClass, arguments, null, null, Boolean.FALSE);
    }

    @Override
    public void onDisplayDetailFragment(Bundle arguments, BaseFragment sourceFragment, Fragment detailFragment, String title, Boolean clearBackStack) {
        detailFragment.setArguments(arguments);
        // The detail screen replaces whatever is in the source fragment's container, the source
        // fragment itself included.
        show(sourceFragment.getId(), detailFragment, title, clearBackStack);
    }

    /**
     * Common path for every screen change. Example: showing the dialer with clearBackStack TRUE
     * pops every entry, then replaces the pane without adding one, so Back from there leaves the
     * activity; with FALSE or null an entry tagged by the class name is pushed.
     */
    private void show(int paneId, Fragment fragment, String title, Boolean clearBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = fragment.getClass().getName();
        // Null is treated like FALSE.
        boolean clear = Boolean.TRUE.equals(clearBackStack);
        if (clear) {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry; it runs before the
            // new transaction so the replacement itself is not popped.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(paneId, fragment, tag);
        if (!clear) {
            transaction.addToBackStack(tag);
        }
        // commit is asynchronous, so the new fragment is in the pane only after the main looper
        // runs the pending transaction.
        transaction.commit();

        Toolbar titleBar = getTitleBar();
        // A null title keeps the current one, and an activity without R.id.title_bar skips this
        // step.
        if ((title != null) && (titleBar != null)) {
            titleBar.setTitle(title);
        }
    }

    private void markNavigationItem(int itemId) {
        ViewGroup navigation = (ViewGroup) findViewById(R.id.navigation);
        if (navigation == null) {
            return; // this activity has no navigation
        }
        // Only the child whose id matches ends up selected; an id that matches no child clears
        // every selection.
        for (int i = 0; i < navigation.getChildCount(); i++) {
            View item = navigation.getChildAt(i);
            item.setSelected(item.getId() == itemId);
        }
    }

    /**
     * Marks the navigation item as selected and shows its screen. Only the dialer and the debug
     * settings have a screen; the other items are only marked.
     */
    public void selectNavigationItem(int itemId, Bundle arguments) {
        // Both screen-bearing items clear the back stack, making them top-level screens.
        if (itemId == R.id.nav_dialer) {
            showFragment(DialerFragment.class, arguments, itemId, "Dialer", Boolean.TRUE);
        } else if (itemId == R.id.nav_debugsettings) {
            showFragment(DebugSettingsFragment.class, arguments, itemId, "Debug Settings", Boolean.TRUE);
        } else {
            // Other ids only move the highlight and leave the pane untouched.
            markNavigationItem(itemId);
        }
    }

    /** The class name of the screen in the main pane, "" when there is none. */
    public String getCurrentFragmentName() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // Because commit is asynchronous, this reflects a newly shown screen only after pending
        // transactions have run.
        return fragment != null ? fragment.getClass().getName() : "";
    }

    /**
     * Starts a call of the type: R.id.fab_call_back_type calls phoneNumber back from
     * callerId, any other type goes through the ScreenManager.
     */
    public void startCall(int callType, String phoneNumber, String name, String callerId) {
        // Callback calls go through the application's appCommunication with the chosen caller id.
        // Other types pass this activity's simple class name, the number and the name to
        // ScreenManager, and callerId is not used on that path.
        if (callType == R.id.fab_call_back_type) {
            ((MobileVoipApplication) getApplication()).appCommunication.startCallBackIfAllowed(this, phoneNumber, name, callerId);
        } else {
            ScreenManager.getInstance().startCall(getClass().getSimpleName(), callType, phoneNumber, name, this);
        }
    }

    /** Brings the call screen to the front, starting it when it does not exist. */
    public void showCallActivity() {
        Intent intent = new Intent(this, CallActivity.class);
        // REORDER_TO_FRONT moves an existing CallActivity in the task to the top instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The screen in the main pane sees Back first; only when it returns false does the default
        // handling pop the back stack or finish the activity.
        if ((fragment instanceof BaseFragment) && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if it is not running, so it stays alive while at
        // least one activity is bound.
        bindService(new Intent(this, CallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        lastActivity = this;

        // A fresh subscription on each resume pairs with the unregister in onPause. A caller-id
        // request then opens CallerIdFragment on top, pushed because clearBackStack is null.
        broadcastCallbacks = new BroadcastCallbacks(this);
        broadcastCallbacks.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastCallbacks.BroadcastHandler() {
            @Override
            public void receive(Intent intent) {
                showFragment(CallerIdFragment.class, null, null, "CallerID", null);
            }
        });
        broadcastCallbacks.register();
    }

    @Override
    protected void onPause() {
        // onPause always follows onResume, so the subscription made there is set here.
        broadcastCallbacks.unregister();
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate.
        unbindService(serviceConnection);
        if (lastActivity == this) {
            lastActivity = null;
        }
        super.onDestroy();
    }
}
