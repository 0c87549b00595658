/*
 * Wires the app's objects together at startup. Settings is built first because Preferences,
 * UserControl and the communication control are built from it. AppCommunicationControl then
 * receives its collaborators through initialize. Only after that is it set as callback on the five
 * engine singletons, so it is initialized before any engine holds it.
 */
package solredor.MobileVoip.application;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;

import app.communication.AppCommunicationControl;
import app.communication.ContactDirectory;
import app.communication.P2PController;
import app.communication.Preferences;
import app.communication.Settings;
import app.communication.SimController;
import app.communication.ToneController;
import app.communication.UserControl;
import calls.AudioController;
import calls.CallLogger;
import media.MediaController;
import shared.MobileVoip.MobileApplication;

/**
 * The app's Application. onCreate builds the controllers, joins AppCommunicationControl to them
 * and makes it the listener of every engine callback.
 */
public class MobileVoipApplication extends MobileApplication {
    public AppCommunicationControl appCommunication;
    public ContactDirectory contactDirectory;
    public DebugTimer debugTimer;
    public MediaController mediaController;
    public Settings settings;

    /** Whether the debug settings' count down timer runs. */
    public static class DebugTimer {
        private boolean running;

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    @Override
    public void onCreate() {
        // Must run first: it sets the static instance that getInstance methods such as
        // AudioSettings.getInstance read.
        super.onCreate(); // sets MobileApplication.instance

        settings = new Settings(this);
        preferences = new Preferences(settings);
        userAccountControl = new UserControl(this, settings);
        mediaController = new MediaController(this);
        contactDirectory = new ContactDirectory(this);
        debugTimer = new DebugTimer();

        // The own number falls back to an empty string when "OwnNumber" has not been stored.
        appCommunication = new AppCommunicationControl(this, settings.getString("OwnNumber", ""));
        // Three SimController instances are created with -1, 0 and 1 as their second argument.
        appCommunication.initialize(new ToneController(this), userAccountControl, new P2PController(),
                new CallLogger(this), settings, new SimController(this, -1), new SimController(this, 0),
                new SimController(this, 1), new AudioController(this), preferences);

        CallControl.getInstance().SetCallback(appCommunication);
        P2P.getInstance().SetCallback(appCommunication);
        Phone2PhoneControl.getInstance().SetCallback(appCommunication);
        Sms.getInstance().SetCallback(appCommunication);
        LocalAccess.getInstance().SetCallback(appCommunication);
    }
}
