/*
 * Keeps the selected call type id for a fragment and mirrors it on the type button's content
 * description. bindView must run before selectType, which writes to the button. Binding reapplies
 * the stored type without a toast, so a recreated view keeps the earlier choice.
 */
package media;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import solredor.WebCallDirect.R;

/**
 * The call type button: holds the selected type (R.id.fab_voip_type or R.id.fab_call_back_type)
 * and can tell the user which type it is.
 */
public class CallTypeSelector {
    private final Fragment fragment;
    private View button;
    private int currentType = R.id.fab_voip_type;

    public CallTypeSelector(Fragment fragment) {
        this.fragment = fragment;
    }

    public void bindView(View view) {
        button = view.findViewById(R.id.fab_selected_call_type);
        selectType(currentType, false);
    }

    public int getCurrentType() {
        return currentType;
    }

    /** Selects the type; announce shows its name in a toast. */
    public void selectType(int type, boolean announce) {
        currentType = type;
        // Any id other than the call back type is named as VoIP.
        String name = fragment.getString(type == R.id.fab_call_back_type ? R.string.CallTypeSelector_CallBack : R.string.CallTypeSelector_Voip);
        button.setContentDescription(name);
        if (announce) {
            // requireContext throws when the fragment is detached, so an announcement needs an
            // attached fragment.
            Toast.makeText(fragment.requireContext(), name, Toast.LENGTH_SHORT).show();
        }
    }
}
