/*
 * Nothing but a constructor that sets the inherited mTitle used by BaseFragment.
 */
package screens;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Register screen; it has no content, so it shows its title.
 */
public class RegisterFragment extends BaseFragment {
    public RegisterFragment() {
        mTitle = "Register";
    }
}
