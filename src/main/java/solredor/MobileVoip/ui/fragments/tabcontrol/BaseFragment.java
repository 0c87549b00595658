/*
 * Common base for screens. It supplies a fallback view showing mTitle, ties broadcast
 * subscriptions to the view lifecycle, and copies mTitle to the activity's title bar on every
 * resume. Subclasses override registerBroadcastReceivers to add handlers, which are registered in
 * onViewCreated and unregistered in onDestroyView. They override onBackPressed to consume Back
 * before BaseActivity handles it. The helpers reach the hosting BaseActivity and the application
 * singleton.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import analytics.Analytics;
import shared.MobileVoip.BroadcastCallbacks;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.WebCallDirect.R;

/**
 * Base of the app's screens. A screen without a view of its own shows its title. The broadcast
 * handlers a screen subscribes in registerBroadcastReceivers are live while its view exists.
 */
public class BaseFragment extends Fragment {

    /** Implemented by the activity that shows a screen's detail screens. */
    public interface OnDisplayDetailFragmentListener {
        /**
         * Shows detailFragment, with arguments, in the pane of sourceFragment, tagged and put on
         * the back stack under its class name. A null title keeps the title bar; clearBackStack
         * TRUE empties the back stack first and does not add to it.
         */
        void onDisplayDetailFragment(Bundle arguments, BaseFragment sourceFragment, Fragment detailFragment, String title, Boolean clearBackStack);
    }

    protected TabFragmentType m_eTabFragmentType;
    protected BodyFragmentType m_eBodyFragmentType;
    /**
     * Shown by the fallback view and copied to the title bar in onResume; null leaves the title
     * bar as it is.
     */
    protected String mTitle;
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
    /**
     * Filled in onAttach from the application's analytics.
     */
    protected Analytics mTracker;

    private BroadcastCallbacks broadcastCallbacks;

    public MobileVoipApplication getApp() {
        // The cast requires the running application to be a MobileVoipApplication.
        return (MobileVoipApplication) MobileApplication.instance;
    }

    public BaseActivity getBaseActivity() {
        // getActivity is null before attach and after detach, so the helpers below that use it
        // throw there.
        return (BaseActivity) getActivity();
    }

    public Resources getBaseResources() {
        return getBaseActivity().getResources();
    }

    public String getPackageName() {
        return getBaseActivity().getPackageName();
    }

    public String getFragmentTag() {
        return getTag();
    }

    /** Subscribes the screen's broadcast handlers; the base has none. */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
    }

    /** Returns true when the screen handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    /** Screens with a main pane of their own hide it here. */
    public void hideMainPane() {
    }

    /** Screens with a main pane of their own show it here. */
    public void showMainPane() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mTracker = MobileApplication.instance.getAnalytics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plain, container, false);
        ((TextView) view.findViewById(R.id.plain_title)).setText(mTitle);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new subscription per view, so a view recreated when the screen returns from the back
        // stack gets its handlers again.
        broadcastCallbacks = new BroadcastCallbacks(requireContext());
        registerBroadcastReceivers(broadcastCallbacks);
        broadcastCallbacks.register();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar follows the screen on top, also when going back to it.
        Toolbar titleBar = getBaseActivity().getTitleBar();
        if ((mTitle != null) && (titleBar != null)) {
            titleBar.setTitle(mTitle);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here keeps handlers from reaching a destroyed view while the fragment
        // itself still sits on the back stack.
        broadcastCallbacks.unregister();
        super.onDestroyView();
    }
}
