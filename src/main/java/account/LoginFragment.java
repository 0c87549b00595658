/*
 * Shows a sign-in form whose button passes the typed name and password to the app's UserControl;
 * success moves navigation to the dialer, while failure shows a short centred toast and leaves the
 * form filled in so the user can retry.
 */
package account;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.communication.UserControl;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * Sign in with user name and password; once signed in, the dialer is shown.
 */
public class LoginFragment extends BaseFragment {
    public LoginFragment() {
        mTitle = "Log In";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The fields are final so the click listener can reach them; their text is read when the
        // button is pressed, not when the view is built.
        final EditText userField = (EditText) view.findViewById(R.id.login_user);
        final EditText passwordField = (EditText) view.findViewById(R.id.login_password);
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserControl userControl = getApp().userAccountControl;
                // logOn is true only when the account service answers 0 for this pair.
                if (userControl.logOn(userField.getText().toString(), passwordField.getText().toString())) {
                    getBaseActivity().selectNavigationItem(R.id.nav_dialer, null);
                } else {
                    userControl.showToast(getBaseResources().getString(R.string.ui_login_failed), Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            }
        });
        return view;
    }
}
