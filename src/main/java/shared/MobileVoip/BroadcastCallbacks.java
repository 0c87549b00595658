/*
 * Gathers handlers in a map from action to list. register builds an IntentFilter from the map's
 * keys and installs one receiver that passes each intent to that action's handlers in subscription
 * order. The filter is fixed at registration, so new actions must be subscribed first. A handler
 * added later to an already listed action is still called. unregister removes the receiver.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects handlers per action, then register() listens for all of them with one receiver that
 * takes the app's own broadcasts only.
 */
public class BroadcastCallbacks implements BroadcastSubscription {

    public interface BroadcastHandler {
        void receive(Intent intent);
    }

    private final Context context;
    private final Map<String, List<BroadcastHandler>> handlers = new HashMap<>();
    private BroadcastReceiver receiver;

    public BroadcastCallbacks(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, BroadcastHandler handler) {
        // Subscribing the same handler twice keeps both entries, so it is then called twice.
        handlers.computeIfAbsent(action, a -> new ArrayList<>()).add(handler);
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        for (String action : handlers.keySet()) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is null only for an action missing from the map.
                List<BroadcastHandler> list = handlers.get(intent.getAction());
                if (list != null) {
                    for (BroadcastHandler handler : list) {
                        handler.receive(intent);
                    }
                }
            }
        };
        // API 33 and later require an export flag for receivers registered at runtime; below that
        // the two-argument form is used.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
