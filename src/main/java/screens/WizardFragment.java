/*
 * Builds the local access wizard from its layout and two arguments. The arguments must be present,
 * because the reads would throw on a null Bundle. The number is put into the wizard text through a
 * format string resource. The Done handler captures both values for its request.
 */
package screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * Shown before the first local access call (arguments "phonenumber" and "name"). Done completes
 * the wizard, closes it and makes the local access request for the number.
 */
public class WizardFragment extends BaseFragment {
    public WizardFragment() {
        mTitle = "Local Access";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard, container, false);
        final String phoneNumber = getArguments().getString("phonenumber");
        final String name = getArguments().getString("name");
        ((TextView) view.findViewById(R.id.wizard_text)).setText(getBaseResources().getString(R.string.ui_wizard_text, phoneNumber));
        view.findViewById(R.id.wizard_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The steps run in this order: leave the wizard, record it as completed, then
                // request local access for the captured number and name.
                getParentFragmentManager().popBackStack();
                getApp().appCommunication.completeWizard();
                getApp().appCommunication.startLocalAccessIfAllowed(getBaseActivity(), phoneNumber, name);
            }
        });
        return view;
    }
}
