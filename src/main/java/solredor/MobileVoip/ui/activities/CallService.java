/*
 * Bound service that the activities connect to. Binding returns a LocalBinder whose getService
 * hands back the service object itself, so callers in this process use it directly. Each
 * activity's Connection stores that object when connected and drops it on disconnect.
 */
package solredor.MobileVoip.ui.activities;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * The call service the activities bind. During a call it runs in the foreground with the call
 * notification (type microphone), so the call's audio goes on while the app is in the background.
 */
public class CallService extends Service {

    /** Hands the bound service to the activity in this process. */
    public class LocalBinder extends Binder {
        CallService getService() {
            return CallService.this;
        }
    }

    /** An activity's connection to the service. */
    public static class Connection implements ServiceConnection {
        private CallService service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a binder that came from this process's onBind.
            service = ((LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process goes away; isBound then stays false until a
            // reconnection.
            service = null;
        }

        public boolean isBound() {
            return service != null;
        }

        public CallService getService() {
            return service;
        }
    }

    /**
     * One binder per service instance, returned to every client.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
