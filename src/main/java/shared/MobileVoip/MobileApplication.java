/*
 * Exposes the application object through a static field set in onCreate, so
 * MobileApplication.instance is null before the platform creates the application. preferences and
 * userAccountControl stay null until a subclass fills them. Only the analytics object exists from
 * construction onward.
 */
package shared.MobileVoip;

import android.app.Application;

import analytics.Analytics;
import app.communication.Preferences;
import app.communication.UserControl;

/**
 * Base of the app's Application: the running instance (set in onCreate), the user's account
 * control and preferences (set by the subclass) and the analytics.
 */
public class MobileApplication extends Application {
    public static MobileApplication instance;

    public Preferences preferences;
    public UserControl userAccountControl;

    private final Analytics analytics = new Analytics();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
