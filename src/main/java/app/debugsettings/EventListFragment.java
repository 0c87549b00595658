/*
 * Builds a list screen from the event log's entries with a plain one-line adapter. The entries are
 * read once in onCreateView, so later events appear only when the view is created again.
 */
package app.debugsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import shared.MobileVoip.EventLog;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

/**
 * Lists the events of the app's event log, as they were when the screen opened.
 */
public class EventListFragment extends BaseFragment {
    public EventListFragment() {
        mTitle = "Events";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eventlist, container, false);
        // The adapter shows each entry's toString as one line.
        ListView list = (ListView) view.findViewById(R.id.eventlist_list);
        // A copy: the log goes on growing while the list is shown.
        list.setAdapter(new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>(EventLog.instance.getEntries())));
        return view;
    }
}
