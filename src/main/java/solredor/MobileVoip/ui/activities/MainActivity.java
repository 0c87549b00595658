/*
 * Launcher activity that wires the navigation bar and chooses the first screen. Every child of
 * R.id.navigation forwards its view id to selectNavigationItem. On a fresh start the dialer is
 * shown when the user is logged on, else LoginFragment with a cleared back stack.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import account.LoginFragment;
import shared.MobileVoip.MobileApplication;
import solredor.WebCallDirect.R;

/**
 * The launcher: title bar, main pane and navigation. It starts with the sign-in screen while the
 * user is not logged on, else with the dialer.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewGroup navigation = (ViewGroup) findViewById(R.id.navigation);
        // Each child's view id doubles as its navigation item id.
        for (int i = 0; i < navigation.getChildCount(); i++) {
            navigation.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View item) {
                    selectNavigationItem(item.getId(), null);
                }
            });
        }

        // After recreation the fragment manager restores the previous screen, so choosing a first
        // screen again would stack a duplicate.
        if (savedInstanceState == null) {
            if (MobileApplication.instance.userAccountControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                selectNavigationItem(R.id.nav_dialer, null);
            } else {
                showFragment(LoginFragment.class, null, null, "Log In", Boolean.TRUE);
            }
        }
    }
}
