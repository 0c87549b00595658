/*
 * Offers one button that launches the system RECORD_AUDIO request through a launcher registered
 * when the fragment is built; the launcher's callback pops this screen off the back stack whatever
 * the answer.
 */
package app.debugsettings;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * Shown when the microphone gives no sound: asks for the microphone (RECORD_AUDIO) permission and
 * closes once the user has answered.
 */
public class MicPermissionScreen extends BaseFragment {
    /**
     * Registered in a field initializer because a result launcher must be registered before the
     * fragment is created; granted is not read, so a denial also closes the screen.
     */
    private final ActivityResultLauncher<String> permissionRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> getParentFragmentManager().popBackStack());

    public MicPermissionScreen() {
        mTitle = "Microphone";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micpermission, container, false);
        view.findViewById(R.id.micpermission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionRequest.launch(Manifest.permission.RECORD_AUDIO);
            }
        });
        return view;
    }
}
