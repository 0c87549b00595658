/*
 * Adds no view or behaviour to BaseFragment; the constructor only sets the inherited mTitle.
 */
package screens;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Diagnose screen; it has no content, so it shows its title.
 */
public class DiagnoseFragment extends BaseFragment {
    public DiagnoseFragment() {
        mTitle = "Diagnose";
    }
}
