/*
 * A fragment that sets its title and adds nothing else to the base fragment.
 */
package app.debugsettings;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The debug overview screen; it has no content, so it shows its title.
 */
public class OverviewFragment extends BaseFragment {
    public OverviewFragment() {
        mTitle = "Overview";
    }
}
