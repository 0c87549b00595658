/*
 * The constructor only sets the inherited mTitle; all other behaviour comes from BaseFragment.
 */
package screens;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Notifications screen; it has no content, so it shows its title.
 */
public class NotiboxFragment extends BaseFragment {
    public NotiboxFragment() {
        mTitle = "Notifications";
    }
}
