/*
 * Adds nothing to BaseFragment beyond filling the inherited mTitle field in its constructor.
 */
package screens;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Feedback screen; it has no content, so it shows its title.
 */
public class FeedbackFragment extends BaseFragment {
    public FeedbackFragment() {
        mTitle = "Feedback";
    }
}
