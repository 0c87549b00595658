package app.debugsettings;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Base of the settings screens.
 */
public class SettingsBaseFragment extends BaseFragment {
}
