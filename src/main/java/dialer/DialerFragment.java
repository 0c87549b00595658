/*
 * Builds the dialer screen from its layout and shares one click listener between both call
 * buttons. The listener tells the buttons apart by view id and picks the matching call type id. It
 * then hands the field's current text, with the "Dialer" source tag, to ScreenManager to start the
 * call from the hosting activity.
 */
package dialer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.communication.ScreenManager;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * The dialer: a number field, a call button that starts a VoIP call to the number and a call back
 * button that starts a callback call to it.
 */
public class DialerFragment extends BaseFragment {
    public DialerFragment() {
        mTitle = "Dialer";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialer, container, false);
        final EditText numberField = (EditText) view.findViewById(R.id.dialer_number);
        View.OnClickListener call = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than the call back button yields the VoIP type.
                int callType = v.getId() == R.id.dialer_call_back ? R.id.fab_call_back_type : R.id.fab_voip_type;
                // The number is read when the button is tapped, not when the view is built. It is
                // passed exactly as typed, which may be empty.
                ScreenManager.getInstance().startCall("Dialer", callType, numberField.getText().toString(), null, getBaseActivity());
            }
        };
        view.findViewById(R.id.dialer_call).setOnClickListener(call);
        view.findViewById(R.id.dialer_call_back).setOnClickListener(call);
        return view;
    }
}
