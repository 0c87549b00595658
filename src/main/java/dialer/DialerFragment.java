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
 * The dialer: a number field and a call button that starts a VoIP call to the number.
 */
public class DialerFragment extends BaseFragment {
    public DialerFragment() {
        mTitle = "Dialer";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialer, container, false);
        final EditText numberField = (EditText) view.findViewById(R.id.dialer_number);
        view.findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenManager.getInstance().startCall("Dialer", R.id.fab_voip_type, numberField.getText().toString(), null, getBaseActivity());
            }
        });
        return view;
    }
}
