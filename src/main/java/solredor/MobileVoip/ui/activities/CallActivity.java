/*
 * Activity that hosts the in-call screen in its main pane and publishes itself through static
 * fields. It records itself as instance in onCreate, clears instance in onDestroy only if it still
 * points at this activity, and keeps callActivityShown true between onStart and onStop.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * The call screen: shows the ActiveCallFragment, tagged with its class name. instance is the
 * existing call screen, activeFragment its call fragment.
 */
public class CallActivity extends BaseActivity {
    public static CallActivity instance;
    public BaseFragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_call);

        String tag = ActiveCallFragment.class.getName();
        // On first creation the fragment is added. After recreation the fragment manager has
        // already restored it, so it is found by its tag instead of adding a duplicate.
        if (savedInstanceState == null) {
            activeFragment = new ActiveCallFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_pane, activeFragment, tag).commit();
        } else {
            activeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        callActivityShown = true;
    }

    @Override
    protected void onStop() {
        callActivityShown = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A newer CallActivity may already have replaced instance, so only this activity's own
        // entry is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
