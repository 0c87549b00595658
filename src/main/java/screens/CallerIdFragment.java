/*
 * Shows the account's caller ids as a single-choice list. showCallerIds refills the adapter from
 * UserControl each time. A row tap hands the picked id to UserControl. The add button passes the
 * typed text to UserControl, clears the field and refills the list, so the rows always show what
 * UserControl returns.
 */
package screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import app.communication.UserControl;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * The user's caller ids: the selected one is checked, a tap selects another, and a number typed
 * in the field is added.
 */
public class CallerIdFragment extends BaseFragment {
    private ListView callerIdList;
    private ArrayAdapter<String> callerIds;

    public CallerIdFragment() {
        mTitle = "CallerID";
    }

    private void showCallerIds() {
        UserControl userControl = getApp().userAccountControl;
        ArrayList<String> ids = userControl.getCallerIds();
        // Emptying the adapter first means repeated refills never duplicate rows.
        callerIds.clear();
        callerIds.addAll(ids);
        // Old checks are cleared because positions can shift after an add. indexOf gives -1 when
        // the current id is not listed, which leaves no row checked.
        callerIdList.clearChoices();
        int selected = ids.indexOf(userControl.getCallerId());
        if (selected >= 0) {
            callerIdList.setItemChecked(selected, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_callerid, container, false);
        callerIdList = (ListView) view.findViewById(R.id.callerid_list);
        // Starts empty; the showCallerIds call at the end of onCreateView fills it.
        callerIds = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        callerIdList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        callerIdList.setAdapter(callerIds);
        callerIdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Single-choice mode has already moved the check mark, so only UserControl is told
                // and no refill happens.
                getApp().userAccountControl.selectCallerId(callerIds.getItem(position));
            }
        });

        final EditText callerIdField = (EditText) view.findViewById(R.id.callerid_input);
        view.findViewById(R.id.callerid_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, even when empty; the refill then shows whatever
                // UserControl holds.
                getApp().userAccountControl.addCallerId(callerIdField.getText().toString());
                callerIdField.setText("");
                showCallerIds();
            }
        });

        showCallerIds();
        return view;
    }
}
