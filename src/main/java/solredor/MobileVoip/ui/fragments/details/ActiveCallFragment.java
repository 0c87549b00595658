/*
 * Shows the ongoing call and its controls: the caller's name or number and avatar, elapsed time,
 * charges, a quality rating, and buttons for microphone, speaker, Bluetooth, DTMF keypad, call
 * type, hiding and ending the call. onCreateView binds the views and wires every listener.
 * onResume either registers the headset receiver and proximity sensor for a live call or schedules
 * cleanup for a call that is already over, and onPause undoes those registrations. After that,
 * application broadcasts drive setCallState, setCharge, setCallQuality, updateBluetoothButton and
 * onCallEnded. uiHandler reruns durationUpdater once a second while connected, and the headset
 * flags set by HeadsetReceiver decide how updateAudioButtons lights the speaker.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.WebCallDirect.R;

import app.communication.AppCommunicationControl;
import app.communication.AudioState;
import app.communication.CallInfo;
import app.communication.CallInfo.CallState;
import app.communication.ContactDirectory;
import app.communication.Preferences;
import app.communication.ScreenManager;

import app.debugsettings.MicPermissionScreen;

import java.util.List;
import java.util.Locale;

import media.AudioRouter;
import media.CallTypeSelector;
import media.MediaController;

import sensors.ProximityClassifier;

import logging.AppLog;
import logging.DebugLog;

import audio.AudioSettings;
import audio.AudioDeviceSettings;

import shared.MobileVoip.BroadcastCallbacks;
import shared.MobileVoip.BroadcastSubscription;

/**
 * <h4>ACTIVE CALL DETAIL FRAGMENT</h4>
 * This fragment is responsible for displaying call statistics of the ongoing call. 
 */
public class ActiveCallFragment extends BlueToothControl implements AudioRouter.VolumeListener {
	/**
	 * Static, so it is shared by all instances and loaded from the string resource only on the
	 * first onCreateView.
	 */
	private static String greeting;
	
	// UI  ressources
	private TextView stateText;
	private TextView durationText;
	private TextView qualityText;
	private RatingBar qualityBar;

	private TextView connectionFeeText;
	private TextView chargeText;
	/**
	 * Looked up by the current phone number while CLock is held in onCreateView; null when the
	 * directory has no entry.
	 */
	private ContactDirectory.ContactInfo contactInfo;
	private ImageView avatarView;

	private LinearLayout bluetoothLayout;
	/**
	 * True only between registering and unregistering the proximity listener; every read and write
	 * synchronizes on proximityListener.
	 */
	private boolean proximityActive = false;
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that constructs the fragment. Removing and posting durationUpdater on it is always done
	 * while synchronized on it.
	 */
	private final Handler uiHandler = new Handler();
	private AudioRouter audioRouter;

	/** BroadcastReceiver for the Headset plug/unplug event. */
	private HeadsetReceiver headsetReceiver;
	/**
	 * Rebuilt together with a new receiver on every onResume.
	 */
	private IntentFilter headsetFilter;

	private ImageButton bluetoothButton;
	private ImageButton microphoneButton;
	private ImageButton speakerButton;


	/**
	 * Proximity sensors found in onResume; only the first one is registered.
	 */
	List<Sensor> sensors;

	SensorManager sensorManager = null;

	/**
	 * Null until the first setCallState, so that first call always counts as a change.
	 */
	CallInfo.CallState lastCallState = null;

	/**
	 * Used only to run endCallRunnable after the end-of-call delay.
	 */
	private Handler delayedHandler = new Handler();
	private CallTypeSelector callTypeSelector;

	private ImageButton digit0Button, digit1Button, digit2Button, digit3Button, digit4Button;
	private ImageButton digit5Button, digit6Button, digit7Button, digit8Button, digit9Button;
	private ImageButton starButton, poundButton, dialerButton;

	/**
	 * Set by endCall so the end button ignores further taps; reset each time the view is created.
	 */
	boolean endingCall = false;
	/**
	 * True when the speaker was on while a headset was plugged in; on the next plug event
	 * HeadsetReceiver uses it to put the audio back on the speaker.
	 */
	boolean headsetAndSpeakerInUse = false;
	boolean headsetInUse = false;
	boolean keypadShown;
	private EditText phoneNumberField;

	/**
	 * The selected state written here is what the dialer button reads back to decide whether the
	 * keypad is showing; the tint always follows it.
	 */
	private void setButtonActive(ImageButton button, Boolean active){
		button.setSelected(active);
		if(active){
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
		}else{
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		}

	}

	/**
	 * Swaps the call-info panel and the keypad pane. If either view is missing from the inflated
	 * layout, neither visibility is changed.
	 */
	private void toggleDtmfPane(boolean show){
		View callInfo = getView().findViewById(R.id.callinfo);
		View dtmfPane = getView().findViewById(R.id.dtmf_pane);

		if(show){
			if((callInfo != null) && (dtmfPane != null)){
				callInfo.setVisibility(View.GONE);
				dtmfPane.setVisibility(View.VISIBLE);
			}
		}else{
			if((callInfo != null) && (dtmfPane != null)){
				callInfo.setVisibility(View.VISIBLE);
				dtmfPane.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The shared AudioState flags are cleared and media stopped before the communication layer is
	 * told to stop the call. endingCall is set first so the button guard blocks duplicate
	 * requests.
	 */
	private void endCall()
	{
		AppLog.debug("APPCOM", "[" + this.getClass().getName() + "] EndCall()");
		endingCall = true;
		getApp().mediaController.getAudioState().speakerOn = false;
		getApp().mediaController.getAudioState().microphoneOn = false;
		MediaController.getInstance().stop();
		getApp().appCommunication.stopCall();
	}

	private StringBuilder durationBuilder = new StringBuilder();

	/**
	 * Elapsed time comes from the call start time held by AppCommunicationControl and is formatted
	 * as H:MM:SS. Only minutes and seconds are zero-padded. For example, 3,725,000 ms gives hours
	 * 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5, so "1:02:05". Without a start time
	 * the text is "0:00:00".
	 */
	private void updateDuration()
	{
		MobileVoipApplication app = getApp();
		boolean bCallDurationUpdated = false;
		long timeStart = 0;

		if (app != null)
		{
			AppCommunicationControl appCommunication = getApp().appCommunication;
			
			if (appCommunication != null)
			{
				if (appCommunication.getCallStartTime() != null)
				{
					timeStart = appCommunication.getCallStartTime().getTime();
					bCallDurationUpdated = true;
				}
				
				else
				{
					// Do nothing
				}
			}
			
			else
			{
				AppLog.warning("FRAGMENT", "Unable to get AppCommunicationControl");
			}
		}
		
		else
		{
			AppLog.warning("FRAGMENT", "Unable to get MobileVoipApplication");
		}

		if (bCallDurationUpdated)
		{
			long timeCurrent = System.currentTimeMillis();
			int diff = (int)(timeCurrent - timeStart);
			
			final int hours = diff / (1000 * 60 * 60);
			final int minutes = (diff / (1000 * 60)) - (hours * 60);
			final int seconds = (diff / 1000) - (hours * 60 * 60) - (minutes * 60);

			// The one builder is cleared and reused on every tick.
			durationBuilder.setLength(0);
			durationBuilder.append(hours);
			durationBuilder.append(':');
			if (minutes < 10)
				durationBuilder.append('0');
			durationBuilder.append(minutes);
			durationBuilder.append(':');
			if (seconds < 10)
				durationBuilder.append('0');
			durationBuilder.append(seconds);

			if (durationText != null)
				durationText.setText(durationBuilder.toString());
		}
		
		else
		{
			durationText.setText("0:00:00");
		}
	}

	/**
	 * Reschedules itself every 1000 ms. Removing any pending copy before posting keeps at most one
	 * in the queue, so starts from setCallState and from the proximity listener don't stack into
	 * faster ticks.
	 */
	private Runnable durationUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			updateDuration();

			synchronized (uiHandler)
			{
				uiHandler.removeCallbacks(durationUpdater);
				uiHandler.postDelayed(durationUpdater, 1000);
			}
		}
	};


	/**
	 * The classifier's verdict decides the action. Show un-hides the screen and restarts the
	 * timer, but only if the call is Connected. Hide stops the timer before hiding the screen.
	 * Events are ignored unless proximityActive, and locking on the listener keeps them ordered
	 * against registration in onResume and onPause.
	 */
	final SensorEventListener proximityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {

			synchronized (proximityListener)
			{
				if (!proximityActive)
				{
					return;
				}

				switch (ProximityClassifier.classify(event))
				{
					case Show: {
						DebugLog.debug(this, "ProximityEventListener - ************* SHOW SCREEN");

						ScreenManager.getInstance().setScreenHidden(ActiveCallFragment.this.getBaseActivity(), Boolean.FALSE);

						synchronized (uiHandler)
						{
							if (getApp().appCommunication.getCurrentCallState() == CallState.Connected)
							{
								// A zero delay refreshes the duration right away; durationUpdater
								// then resumes its one-second cadence on its own.
								uiHandler.postDelayed(durationUpdater, 0);
							}
						}
					} break;

					case Hide: {
						DebugLog.debug(this, "ProximityEventListener - ************* HIDE SCREEN");

						synchronized (uiHandler)
						{
							uiHandler.removeCallbacks(durationUpdater);
						}

						ScreenManager.getInstance().setScreenHidden(ActiveCallFragment.this.getBaseActivity(), Boolean.TRUE);
					} break;

					default: {
						// Do nothing
					} break;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Prevents a second cleanup from being queued while one is pending; endCallRunnable clears it
	 * when it runs.
	 */
	private boolean endCallScheduled = false;

	/**
	 * Delayed end-of-call cleanup. It clears the speaker and microphone flags when the application
	 * and media controller exist, stops media, releases the screen through ScreenManager, and
	 * finally allows another cleanup to be scheduled.
	 */
	private Runnable endCallRunnable = new Runnable() {

		@Override
		public void run() {
			if((getApp() != null) && (getApp().mediaController != null)){
				getApp().mediaController.getAudioState().speakerOn = false;
				getApp().mediaController.getAudioState().microphoneOn = false;
			}else{
				AppLog.warning("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
			}

			MediaController.getInstance().stop();

			ScreenManager.getInstance().releaseScreen((BaseActivity) getActivity());
			endCallScheduled = false;
		}
	};

	/**
	 * Reached from the call-ended broadcast and from onResume when the call is already Ended or
	 * Idle. The duration timer stops at once, while the rest of the cleanup waits.
	 */
	public void onCallEnded(){
		uiHandler.removeCallbacks(durationUpdater);
		// Schedule the end-of-call cleanup only once, delayed by 1.5 seconds
		if(!endCallScheduled) {
			delayedHandler.postDelayed(endCallRunnable, 1500L);
			endCallScheduled = true;
		}
	}

	/**
	 * A null or empty string hides the matching view and a non-empty one shows it. The views are
	 * used without null checks, so this must run after onCreateView has bound them.
	 */
	void setCharge(String setupCharge, String charge)
	{
		if((setupCharge != null) && (setupCharge.compareTo("") != 0)){
			connectionFeeText.setText(setupCharge);
			connectionFeeText.setVisibility(View.VISIBLE);
		}else{
			connectionFeeText.setVisibility(View.GONE);
		}

		if((charge != null) && (charge.compareTo("") != 0)){
			chargeText.setText(charge);
			chargeText.setVisibility(View.VISIBLE);
		}
		else
		{
			chargeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Both strings go into the same view. When both are non-empty the call-quality text, written
	 * second, is what remains. An empty call-quality text hides the view even if the network text
	 * was set.
	 */
	void setCallQuality(String networkQualityText, String callQualityText, int qualityIndex)
	{
		if(qualityText != null){
			if((networkQualityText != null) && (networkQualityText.compareTo("") != 0)){
				qualityText.setText(networkQualityText);
				qualityText.setVisibility(View.VISIBLE);
			}else{
				qualityText.setVisibility(View.GONE);
			}

			if((callQualityText != null) && (callQualityText.compareTo("") != 0)){
				qualityText.setText(callQualityText);
				qualityText.setVisibility(View.VISIBLE);
			}else{
				qualityText.setVisibility(View.GONE);
			}
		}

		if (qualityBar != null){
			// Maps 0..10 to one to five stars: for example, 6 gives 3.0 and 10 gives 5.0. Any
			// other index leaves the current rating unchanged, such as the 0.0 set in
			// onCreateView.
			switch (qualityIndex){
				case 0:
				case 1:
					qualityBar.setRating(1.0f);
					break;
				case 2:
				case 3:
				case 4:
					qualityBar.setRating(2.0f);
					break;
				case 5:
				case 6:
					qualityBar.setRating(3.0f);
					break;
				case 7:
				case 8:
				case 9:
					qualityBar.setRating(4.0f);
					break;
				case 10:
					qualityBar.setRating(5.0f);
					break;

			}
		}
	}

	/** Handles activation/deactivation of Bluetooth specific buttons. */
	void updateBluetoothButton()
	{
		// Hide removes the whole Bluetooth row and NotClickable shows it disabled. Active also
		// switches the speaker off; toggleSpeaker flips the state, so it is called only when the
		// speaker is on.
		switch (getBluetoothState())
		{
			case Hide: {
				bluetoothLayout.setVisibility(View.GONE);
			}
				break;

			case Active: {
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(true);

				if(getApp().mediaController.getAudioState().speakerOn){
					getApp().mediaController.toggleSpeaker();
				}
			}
				break;

			case Inactive: {
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(true);
			}
				break;

			case NotClickable: {
				bluetoothLayout.setVisibility(View.VISIBLE);
				bluetoothButton.setEnabled(false);
			}
				break;

			default: {
			}
				break;
		}
		// Runs after every branch, because the Active case may just have changed the speaker
		// state.
		updateAudioButtons(getApp().mediaController.getAudioState());
	}

	/**
	 * Callback from the AudioRouter started in onStart. The new volume is stored in AudioSettings,
	 * and the stream type is only logged.
	 */
	@Override
	public void onAudioVolumeChanged(int audioStreamType, int volume){
		AppLog.debug("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volume);
		AudioSettings.getInstance().setVolume(volume);
	}

	/**
	 * Inflates the layout, restores charges and headset flags, wires every button, fills in the
	 * initial duration, quality, charge, name and number, creates the AudioRouter and loads the
	 * avatar.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.debug("VIEW", "Creating ActiveCall Fragment");

		if (greeting == null)
		{
			greeting = getResources().getString(R.string.hello);
		}

		View view = inflater.inflate(getLayoutIds(), container, false);
		avatarView = view.findViewById(R.id.avatar);

		// Saved state wins; otherwise the fragment arguments supply the same keys. A missing
		// boolean reads as false.
		if (savedInstanceState == null)
		{
			savedInstanceState = this.getArguments();
		}
		String setupCharge = null;
		String charge = null;

		if (savedInstanceState != null)
		{
			setupCharge = savedInstanceState.getString("setupcharge");
			charge = savedInstanceState.getString("charge");

			headsetInUse = savedInstanceState.getBoolean("headsetInUse");
			headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
		}

		// set up microphone button
		microphoneButton = view.findViewById(R.id.imagebuttonmicrophone);
		microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		microphoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open the microphone screen when the reported volume is zero.
				if ( AudioDeviceSettings.getInstance().getVolume(true) == 0)
				{
					getBaseActivity().openScreen(MicPermissionScreen.class, null);
				}
				else
				{
					// The microphone is toggled before the state is read, so the analytics event
					// and the button tint reflect the new state.
					getApp().mediaController.toggleMicrophone();
					AudioState audioState = getApp().mediaController.getAudioState();

					if(audioState.microphoneOn){
						mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					}
					else{
						mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					}
					updateAudioButtons(audioState);
				}
			}
		});

		dialerButton = view.findViewById(R.id.imagebuttondialer2);
		if(dialerButton != null){
			dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
			dialerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The keypad toggles only in portrait; taps in other orientations do nothing.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
						// The selection is flipped first, and the pane then follows the new
						// selected value.
						setButtonActive(dialerButton, !dialerButton.isSelected());
						toggleDtmfPane(dialerButton.isSelected());
					}
				}
			});
		}

		// set up bluetooth button
		bluetoothButton = view.findViewById(R.id.imagebuttonbluetooth);
		bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		bluetoothButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				// Only the Inactive state turns Bluetooth on; a tap in any other state turns it
				// off. The button row is then refreshed.
				boolean bActivate = (getBluetoothState() == BluetoothState.Inactive);
				setBluetoothOn(bActivate);
				updateBluetoothButton();
			}
		});

		// set up speaker button
		speakerButton = view.findViewById(R.id.imagebuttonspeaker);
		speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		speakerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			// With Bluetooth active, a speaker tap first drops Bluetooth and then toggles the
			// speaker.
			if (getBluetoothState() == BluetoothState.Active)
			{
				setBluetoothOn(false);
			}
				getApp().mediaController.toggleSpeaker();
				AudioState audioState = getApp().mediaController.getAudioState();

				if(audioState.speakerOn){
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				}
				else{
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				}
				updateAudioButtons(audioState);
			}
		});

		FloatingActionButton endCall = view.findViewById(R.id.fab_end_call);

		endCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Just to ensure that the user hasn't hit the buttons multiple times
				if (!endingCall){
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					endCall();
				}

			}
		});

		FloatingActionButton hideCall = view.findViewById(R.id.fab_hide_active_call);

		hideCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands off to the activity's back handling; the call is not stopped here.
				getActivity().onBackPressed();
			}
		});

		FloatingActionButton selectedCallType = view.findViewById(R.id.fab_selected_call_type);

		selectedCallType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Re-selects the call type that is already current.
                int currType = callTypeSelector.getCurrentType();
                callTypeSelector.selectType(currType, true);
            }
        });

		// The click listener reads callTypeSelector only when tapped, so creating it after the
		// listener is wired is fine.
		this.callTypeSelector = new CallTypeSelector(this);
		callTypeSelector.bindView(view);

		// The call-type button is hidden for the Callmi application type.
		if(getApp().userAccountControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi){
			selectedCallType.setVisibility(View.GONE);
		}

		// Reset on every view creation, so a rebuilt view starts with an enabled end button.
		this.endingCall = false;
		this.keypadShown = false;
		this.phoneNumberField = view.findViewById(R.id.number);
		this.numberOrNameField = view.findViewById(R.id.number_or_name);
		AppLog.debug("FRAGMENT", "[" + this.getClass().getName() + "]onCreateView > textviewPhoneNumber: " + phoneNumberField);

		durationText = view.findViewById(R.id.textviewduration);
		CallState callState = getApp().appCommunication.getCurrentCallState();

		// For Connected, Ended or Idle the real duration is shown, falling back to "0:00:00"
		// without a start time. Any other state shows zero and may warn about a low volume.
		if ((callState == CallState.Connected) || (callState == CallState.Ended) || (callState == CallState.Idle))
		{
			updateDuration();
		}

		else
		{
			durationText.setText("0:00:00");

			// A reported volume from 0 to 59 shows the low-volume toast; a negative value skips
			// it.
			int minVolume = 60;
			int audioVolume = AudioDeviceSettings.getInstance().getVolume(true);

			if ((audioVolume >= 0) && (audioVolume < minVolume))
			{
				getApp().userAccountControl.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}

		qualityText = view.findViewById(R.id.call_quality_text);
		if (qualityText != null)
		{
			qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
			qualityText.setVisibility(View.VISIBLE);
		}

		qualityBar = view.findViewById(R.id.call_quality_value);
		if (qualityBar != null)
		{
			qualityBar.setRating(0.0f);
		}

		connectionFeeText = view.findViewById(R.id.textviewConnectionFee);
		// Only a non-empty setup charge is written here; the setCharge call further down sets the
		// visibility.
		if ((setupCharge != null) && (!setupCharge.isEmpty()))
		{
			if (connectionFeeText != null)
			{
				connectionFeeText.setText(setupCharge);
			}
		}

		chargeText = view.findViewById(R.id.textviewCallingCharge);
		if (chargeText != null)
		{
			if ((charge != null) && (!charge.isEmpty()))
			{
				chargeText.setText(charge);
			}
			else
			{
				chargeText.setVisibility(View.GONE);
			}
		}

		// Resolved by name at runtime; the view stays hidden until setCallState reveals it.
		stateText = view.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
		if (stateText != null)
		{
			stateText.setVisibility(View.GONE);
		}

		// Records the current state as lastCallState and starts the duration timer if the call is
		// already Connected.
		setCallState(getApp().appCommunication.getCurrentCallState());
		bluetoothLayout = view.findViewById(R.id.linearLayoutBluetooth);

		// Each keypad button has its sound effect disabled, sends its DTMF tone, and then appends
		// the same character to the visible number field.
		digit1Button = view.findViewById(R.id.imagebutton1);
		digit1Button.setSoundEffectsEnabled(false);
		digit1Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				getApp().appCommunication.sendDtmf("1");
				appendDigit("1");
			}
		});

		digit2Button = view.findViewById(R.id.imagebutton2);
		digit2Button.setSoundEffectsEnabled(false);
		digit2Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("2");
				appendDigit("2");
			}
		});

		digit3Button = view.findViewById(R.id.imagebutton3);
		digit3Button.setSoundEffectsEnabled(false);
		digit3Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("3");
				appendDigit("3");
			}
		});

		digit4Button = view.findViewById(R.id.imagebutton4);
		digit4Button.setSoundEffectsEnabled(false);
		digit4Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("4");
				appendDigit("4");
			}
		});

		digit5Button = view.findViewById(R.id.imagebutton5);
		digit5Button.setSoundEffectsEnabled(false);
		digit5Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("5");
				appendDigit("5");
			}
		});

		digit6Button = view.findViewById(R.id.imagebutton6);
		digit6Button.setSoundEffectsEnabled(false);
		digit6Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("6");
				appendDigit("6");
			}
		});

		digit7Button = view.findViewById(R.id.imagebutton7);
		digit7Button.setSoundEffectsEnabled(false);
		digit7Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("7");
				appendDigit("7");
			}
		});

		digit8Button = view.findViewById(R.id.imagebutton8);
		digit8Button.setSoundEffectsEnabled(false);
		digit8Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("8");
				appendDigit("8");
			}
		});

		digit9Button = view.findViewById(R.id.imagebutton9);
		digit9Button.setSoundEffectsEnabled(false);
		digit9Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("9");
				appendDigit("9");
			}
		});

		digit0Button = view.findViewById(R.id.imagebutton0);
		digit0Button.setSoundEffectsEnabled(false);
		digit0Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				getApp().appCommunication.sendDtmf("0");
				appendDigit("0");
			}
		});

		poundButton = view.findViewById(R.id.imagebuttonpound);
		poundButton.setSoundEffectsEnabled(false);
		poundButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("#");
				appendDigit("#");

			}
		});

		starButton = view.findViewById(R.id.imagebuttonstar);
		starButton.setSoundEffectsEnabled(false);
		starButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getApp().appCommunication.sendDtmf("*");
				appendDigit("*");
			}
		});

		// A name that differs from the number, ignoring case, goes on top with the number shown
		// below. Otherwise the number goes on top and is selectable, and the second field is
		// blanked and made INVISIBLE so it keeps its space. The last branch covers layouts without
		// the name field.
		String phoneNumber = getApp().appCommunication.getPhoneNumber();
		String name = getApp().appCommunication.getContactName();

		if ((name != null) && (numberOrNameField != null) && (name.compareToIgnoreCase(phoneNumber) != 0))
		{
			AppLog.debug("ACTIVECALL", " -----====== SET Name: " + name + " AS PHONE NUMBER ======-----");
			numberOrNameField.setText(name);
			numberOrNameField.setTextIsSelectable(false);
			phoneNumberField.setText(phoneNumber);
			phoneNumberField.setVisibility(View.VISIBLE);
		}
		else if(numberOrNameField!= null){
			AppLog.debug("ACTIVECALL", " -----====== SET PhoneNumber: " + phoneNumber + " AS PHONE NUMBER ======-----");
			numberOrNameField.setText(phoneNumber);
			numberOrNameField.setTextIsSelectable(true);
			phoneNumberField.setText("");
			phoneNumberField.setVisibility(View.INVISIBLE);
		}else{
			phoneNumberField.setText(phoneNumber);
			phoneNumberField.setVisibility(View.VISIBLE);
		}

		// Runs after bluetoothLayout and the audio buttons are bound, since it reads all of them.
		updateBluetoothButton();

		// Started in onStart and released in onDestroy.
		audioRouter = new AudioRouter(getContext());

		// The lock covers the charge and contact lookups, and finally releases it even if one of
		// them throws.
		CLock.getInstance().myLock();

		try
		{
			setCharge(getApp().appCommunication.getSetupCharge(), getApp().appCommunication.getChargeText());
			contactInfo = getApp().contactDirectory.getContactInfo(getApp().appCommunication.getPhoneNumber());

			if(contactInfo != null){
				// If both avatar preferences are on, the large avatar is set second and replaces
				// the small one.
				if(getApp().preferences.isEnabled(Preferences.PreferenceKey.show_SmallContactAvatars)){
					if(contactInfo.smallAvatar != null){
						avatarView.setImageBitmap(contactInfo.smallAvatar);
					}
				}
				if(getApp().preferences.isEnabled(Preferences.PreferenceKey.show_LargeContactAvatars)){
					if(contactInfo.largeAvatar != null){
						avatarView.setImageBitmap(contactInfo.largeAvatar);
					}
				}
			}
		}

		finally
		{
			CLock.getInstance().myUnlock();
		}

		return view;
	}

	/**
	 * Restores the default volume stream, un-hides the screen in case the proximity sensor left it
	 * hidden, and releases the AudioRouter if one was created.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

		ScreenManager.getInstance().setScreenHidden(getBaseActivity(), Boolean.FALSE);

		if (audioRouter != null){
			audioRouter.release();
		}
	}

	@Override
	public void onDestroyView()
	{
		AppLog.debug("APPCOM", "[" + this.getClass().getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}


	/**
	 * Mirrors onResume: it clears keep-screen-on, unregisters the headset receiver, stops the
	 * timer and unregisters the proximity listener. The proximity condition matches the one used
	 * to register it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

		// Stop Duration Updater
		synchronized (uiHandler)
		{
			uiHandler.removeCallbacks(durationUpdater);
		}
		
		synchronized (proximityListener)
		{
			if (AudioDeviceSettings.getInstance().isProximityEnabled() && (sensors != null) && (sensors.size() > 0))
			{
				DebugLog.debug(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
				sensorManager.unregisterListener(proximityListener);
				proximityActive = false;
			}
		}
	}

	/**
	 * A new headset receiver is registered on every resume on the application context, with an
	 * extra flag passed on API level 26 and above.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetReceiver();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
		}else{
			getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);
		}

		CallState callState = getApp().appCommunication.getCurrentCallState();

		// The call is already over, so the end-of-call cleanup is scheduled on CallActivity's UI
		// thread. The fragment is found by its class-name tag, and nothing is scheduled if cleanup
		// is already pending.
		if ((callState == CallState.Ended) || (callState == CallState.Idle))
		{
			if (!endCallScheduled)
			{
				CallActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActiveCallFragment fragment = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
						if (fragment != null) {
							fragment.onCallEnded();
						}
					}
				});
			}
		}

		else
		{
			// Live call: the headset flags are refreshed from the arguments, the buttons are
			// updated, the screen is kept on and the first proximity sensor is registered.
			Bundle arguments = this.getArguments();

			if(arguments != null){
				headsetInUse = arguments.getBoolean("headsetInUse");
				headsetAndSpeakerInUse = arguments.getBoolean("headsetAndSpeakerInUse");
			}
			updateAudioButtons(getApp().mediaController.getAudioState());

			getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Get an instance of the SensorManager
			sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

			// Look for a proximity sensor
			sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

			synchronized (proximityListener)
			{
				// Was a sensor found?
				if (AudioDeviceSettings.getInstance().isProximityEnabled() && (sensors != null) && (sensors.size() > 0))
				{
					DebugLog.debug(this, "onResume - REGISTER PROXIMITY LISTENER **************");

					// Register the listener
					sensorManager.registerListener(proximityListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);

					proximityActive = true;
				}
			}
		}
	}

	/**
	 * Charges are saved from the displayed text, so a hidden view still saves its last text. The
	 * keys match those read back in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("setupcharge", connectionFeeText.getText().toString());
		outState.putString("charge", chargeText.getText().toString());
		outState.putBoolean("headsetInUse", headsetInUse);
		outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The router is null until onCreateView has run. Once started, it reports volume changes to
	 * this fragment through onAudioVolumeChanged.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (audioRouter != null){
			audioRouter.start(AudioSettings.getInstance().getMode(), this);
		}
	}

	@Override
	public void onStop(){

		super.onStop();
	}

	/** Returns true only when the state changed to a state other than Connected. */
	public boolean setCallState(CallState state){
		// The label shows the communication layer's current state rather than the parameter.
		// Connected, whether it is new or repeated, re-arms the timer one second out. For example,
		// Ringing→Connected returns false and starts the timer, while Connected→Ended returns true
		// and leaves the timer for onCallEnded to stop.
		if(state != lastCallState){
			if(stateText != null){
				stateText.setText(getApp().appCommunication.getCurrentCallState().toString());
				if(!stateText.isShown()){
					stateText.setVisibility(View.VISIBLE);
				}
			}
			lastCallState = state;

			switch (state)
			{
				case Connected:
				{
					synchronized (uiHandler)
					{
						uiHandler.removeCallbacks(durationUpdater);
						uiHandler.postDelayed(durationUpdater, 1000);
					}
				} break;

				default: {
					return true;
				}
			}
		}
		else if(state == CallState.Connected){
			synchronized (uiHandler)
			{
				uiHandler.removeCallbacks(durationUpdater);
				uiHandler.postDelayed(durationUpdater, 1000);
			}
		}

		return false;
	}

	/**
	 * The handlers are subscribed before the base class adds its own. A Bluetooth route request
	 * acts only while the fragment is visible and Bluetooth is on. A missing call-state extra
	 * reads as -1 and is ignored, and a missing quality index reads as 0, which shows one star.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription){
		subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastCallbacks.BroadcastHandler() {
			@Override
			public void receive(Intent intent) {
				if(isVisible() && (getBluetoothStatus() == BlueToothControl.BluetoothStatus.BluetoothOn))
				{
					routeAudioToBluetooth();
				}
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastCallbacks.BroadcastHandler() {

			@Override
			public void receive(Intent intent) {
				int callState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);

				if(callState != -1){
					setCallState(CallState.fromValue(callState));
				}
			}
		});

		subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastCallbacks.BroadcastHandler() {
			@Override
			public void receive(Intent intent) {
				setCharge(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"), intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
			}
		});

		subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastCallbacks.BroadcastHandler() {
			@Override
			public void receive(Intent intent) {
				String networkQualityText = intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
				String callQualityText = intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
				int quality = intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);

				setCallQuality(networkQualityText, callQualityText, quality);
			}
		});

		subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastCallbacks.BroadcastHandler() {
			@Override
			public void receive(Intent intent) {
				AppLog.debug("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));

				onCallEnded();
			}
		});

		subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastCallbacks.BroadcastHandler() {
			@Override
			public void receive(Intent intent) {
				updateBluetoothButton();
			}
		});

		super.registerBroadcastReceivers(subscription);
	}

	/**
	 * Checks run in priority order. Bluetooth Active lights Bluetooth and dims the speaker. On a
	 * tablet where the speaker is not allowed, the speaker is lit. A headset with the speaker on
	 * lights the speaker and records the flag. Otherwise the button mirrors speakerOn, dims
	 * Bluetooth and clears the flag. The middle two branches leave the Bluetooth button as it was.
	 */
	public void updateAudioButtons(AudioState audioState){
		this.setButtonActive(microphoneButton, audioState.microphoneOn);

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		if(this.getBluetoothState() == BlueToothControl.BluetoothState.Active){
			this.setButtonActive(speakerButton, false);
			this.setButtonActive(bluetoothButton, true);
		}
		// On tablets, depending on the audio settings, always light up the speaker
		else if(isTablet && !AudioSettings.getInstance().isSpeakerAllowed()){
			this.setButtonActive(speakerButton, true);
		}else if(headsetInUse && audioState.speakerOn){
			headsetAndSpeakerInUse = true;
			this.setButtonActive(speakerButton, true);
		}
		else{
			this.setButtonActive(speakerButton, audioState.speakerOn);
			this.setButtonActive(bluetoothButton, false);
			headsetAndSpeakerInUse = false;
		}
	}

	private EditText numberOrNameField;

	/**
	 * Writes to phoneNumberField when it is visible, or to the name field otherwise. Without
	 * focus, the caret is moved to the end first. A collapsed selection inserts the digit: "12"
	 * with the caret at 1 becomes "152" with the caret at 2. A range is replaced: "123" with 0..2
	 * selected becomes "93" with the caret at 1. Every change is passed to
	 * contactDirectory.onNumberChanged.
	 */
	private void appendDigit(String digit){
		EditText editText = phoneNumberField.getVisibility() == View.VISIBLE ? phoneNumberField : numberOrNameField;
		if(digit != null && !digit.isEmpty())
		{
			if(!editText.hasFocus())
			{
				editText.setSelection(editText.length());
			}

			int selectionStart = editText.getSelectionStart();
			int selectionEnd = editText.getSelectionEnd();

			if(selectionStart == selectionEnd){
				StringBuilder dtmfNumberBuilder = new StringBuilder(editText.getText().toString());
				dtmfNumberBuilder.insert(selectionStart, digit);

				editText.setText(dtmfNumberBuilder);
				editText.setSelection(selectionStart + 1);

				getApp().contactDirectory.onNumberChanged(editText.getText().toString());
			}else if(selectionStart >= 0 && selectionEnd >= 0){
				StringBuilder dtmfNumberBuilder = new StringBuilder(editText.getText().toString());
				if(dtmfNumberBuilder.length() > 0 && selectionStart < dtmfNumberBuilder.length() && selectionEnd <= dtmfNumberBuilder.length()){

					dtmfNumberBuilder.replace(selectionStart, selectionEnd, digit);

					editText.setText(dtmfNumberBuilder);
					editText.setSelection(selectionStart + 1);

					getApp().contactDirectory.onNumberChanged(editText.getText().toString());
				}
			}
		}
	}

	/**
	 * Reads the "state" extra of ACTION_HEADSET_PLUG: 0 is unplugged and 1 is plugged. On a
	 * tablet, unplugging forces speaker routing and sets headsetInUse; elsewhere it clears
	 * headsetInUse. Plugging in routes to the speaker only if it was in use with the headset
	 * before. Any other value changes no state, but the buttons are still refreshed.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			AudioState audioState = getApp().mediaController.getAudioState();

			int intentState = intent.getIntExtra("state", -1);
			switch (intentState) {
				case 0:
					AppLog.debug("onreceive", "off");
					if(isTablet){
						audioState.speakerOn = true;
						getApp().mediaController.setSpeakerRouting(true);
						headsetInUse = true;
					}else{
						headsetInUse = false;
					}
					headsetAndSpeakerInUse = false;
					break;
				case 1:
					AppLog.debug("onreceive", "on");
					if(headsetAndSpeakerInUse){

						getApp().mediaController.setSpeakerRouting(true);
						audioState.speakerOn = true;
					}else{
						getApp().mediaController.setSpeakerRouting(false);
						audioState.speakerOn = false;
					}
					headsetInUse = true;
					break;
			}

			updateAudioButtons(audioState);
		}

	}

	/**
	 * Assigned once in the static initializer; getLayoutIds returns it for inflation in
	 * onCreateView.
	 */
	private final static int LAYOUT;

	static
	{
		LAYOUT = R.layout.detail_fragment_activecall;
	}

	public static int getLayoutIds()
	{
		return LAYOUT;
	}

}
