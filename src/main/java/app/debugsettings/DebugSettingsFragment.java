/*
 * Builds and runs a debug settings screen. onCreateView inflates the layout and calls a series of
 * init methods; each looks up its widgets, fills some from stored values and attaches listeners.
 * onResume calls loadSettings, which copies the test connection endpoints, the UDP disruption
 * values and the enforced codec into the widgets. onPause calls saveSettings, which writes them
 * back to Connections and CallControl. Audio method, echo canceller, tracing and mic recording
 * choices are written by their listeners as soon as they change. Calls into the shared VoIP layer
 * are bracketed by CLock myLock/myUnlock, and loadSettings relies on the fields and codec list set
 * up during view creation.
 */
package app.debugsettings;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import audio.AudioSettings;
import app.communication.CallInfo;
import app.communication.ScreenManager;
import logging.AppLog;
import logging.DebugLog;
import app.logging.TraceManager;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.WebCallDirect.R;

import java.util.ArrayList;

/**
 * Settings-tab fragment whose widget fields are set by the init methods during onCreateView.
 * loadSettings, saveSettings and the listeners all dereference those fields, so they must not run
 * before the view has been created.
 */
public class DebugSettingsFragment extends SettingsBaseFragment {

	//-----------------------------------------------------------------------------------------------------------------
	
	private ArrayList<Media.TCodec> codecs;
	
	/**
	 * Connection override inputs. Each one is editable only while the master custom-settings box
	 * and its own override box are both checked; the rules are applied in initConnectionFields and
	 * again in loadSettings.
	 */
	private EditText addressInput;
    private EditText portInput;
    private EditText spAddressInput;
    private EditText gatewayInput;
    private EditText vtpProxyInput;
    private CheckBox sslCheckBox;
    private CheckBox vtpCheckBox;
    /**
     * Master switch for all connection overrides. When unchecked, every input and every override
     * box below is disabled.
     */
    private CheckBox customSettingsCheckBox;
    private CheckBox addressCheckBox;
    private CheckBox portCheckBox;
    private CheckBox spAddressCheckBox;
    private CheckBox gatewayCheckBox;
    private CheckBox vtpProxyCheckBox;
    /**
     * Gates only sslCheckBox and vtpCheckBox, not a text input.
     */
    private CheckBox sslVtpCheckBox;
    /**
     * Delay and duration for the UDP disruption test, parsed with Integer.decode when the set
     * button is pressed.
     */
    private EditText udpDelayInput;
    private EditText udpDurationInput;
    
    private Button javaCrashButton;
    
    private TextView resolutionText;
    private TextView scaleFactorText;
    private TextView pixelsPerInchText;
    
    private Button testAudioButton;

    private Button timerStartButton;
    private EditText setTimeInput;
    /**
     * The most recently started debug timer, kept so that the next start can cancel it.
     */
    private CountDownTimer countDownTimer;
    
    private Spinner codecSpinner;
    private CheckBox codecCheckBox;
    
    private CheckBox recordMicCheckBox;
    
    private CheckBox logCatTraceCheckBox;
    private CheckBox fileTraceCheckBox;
    private CheckBox networkTraceCheckBox;
    private EditText networkTraceAddress;
    private EditText networkTracePort;
    
    /**
     * Audio method radios; the listeners map them to the AudioSettings values -1, 1 and 0, in the
     * order declared here.
     */
    private RadioButton unknownAudioRadio;
    private RadioButton slesAudioRadio;
    private RadioButton javaAudioRadio;
    private RadioGroup audioMethodGroup;
    
    /**
     * Echo canceller radios; the listeners map them to the AudioSettings values -1, 0 and 1, in
     * the order declared here.
     */
    private RadioButton ecOffRadio;
    private RadioButton ecVccbRadio;
    private RadioButton ecNativeRadio;
    private RadioGroup echoCancellerGroup;

    //-----------------------------------------------------------------------------------------------------------------
	
	public DebugSettingsFragment() {
		// Tab and body types identify this fragment to the base class; the title is shown by
		// onResume in the title bar.
		m_eTabFragmentType = TabFragmentType.Settings;
		m_eBodyFragmentType = BodyFragmentType.DebugSettings;
		mTitle = "Debug Settings";
	}

	//-----------------------------------------------------------------------------------------------------------------

	private void initCodecSpinner(View view)
	{		
    	// The codec list is read under the shared CLock, and the finally releases the lock even if
    	// GetSupportedCodecs throws.
    	CLock.getInstance().myLock();
    	try 
    	{
    		codecs = Media.getInstance().GetSupportedCodecs();
    	}
    	finally
    	{
    		CLock.getInstance().myUnlock();
    	}

		// The codec checkbox and spinner may be missing from the layout. Both are null-checked
		// here and in loadSettings and saveSettings.
		codecCheckBox = view.findViewById(R.id.Codec_checkbox);
	       
        codecSpinner = view.findViewById(R.id.Codec_spinner);
        
        if ( codecSpinner != null )
        {
        	// Tints the spinner background with the ContentImage colour; SRC_ATOP keeps the
        	// background's own alpha shape.
        	codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        
        	// Hand-written adapter over the codecs field. It reads the list on every call rather
        	// than copying it, so the list must stay non-null while the spinner is shown.
        	codecSpinner.setAdapter(new SpinnerAdapter()
        	{
				@Override
				public int getCount() 
				{
	        		return codecs.size();
				}

				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent) 
				{
	        		// Drop-down rows are built exactly like the closed spinner view: a TextView
	        		// with the codec description.
	        		return getView(position, convertView, parent);
				}

				@Override
				public Object getItem(int position) 
				{
					return codecs.get(position);
				}

				@Override
				public long getItemId(int position) 
				{
					// Ids come from the codec's hashCode; hasStableIds returns false, so the
					// spinner does not rely on them staying fixed.
					return codecs.get(position).hashCode();
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) 
				{
					// The cast holds because there is only one view type, so any recycled view
					// passed back is a TextView made by this method.
					TextView tv = (TextView) convertView;
		
					if (tv == null) 
					{
						tv = new TextView(getActivity());
					}
					Media.TCodec codec = codecs.get(position);
					tv.setText(codec.getDescription());
					// The tag holds the codec object. saveSettings reads the selection through
					// getSelectedItem, which goes through getItem and so returns the same list
					// entry.
					tv.setTag(codec);
	
					return tv;
	
				}

				@Override
				public int getItemViewType(int position) 
				{
					return 0;
				}

				@Override
				public int getViewTypeCount() 
				{
					return 1;
				}

				@Override
				public boolean hasStableIds() 
				{
					return false;
				}

				@Override
				public boolean isEmpty() 
				{
					return codecs.isEmpty();
				}

				// Observers are not stored, so the spinner is never told of changes to codecs; the
				// list is only replaced by initCodecSpinner before setAdapter.
				@Override
				public void registerDataSetObserver(DataSetObserver observer) 
				{
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) 
				{
				}

        	});
    	
        }
	}
	
	private void initCrashButton(View view)
	{
        	// The exception is thrown on the UI thread from the click handler and nothing here
        	// catches it.
        	javaCrashButton = view.findViewById(R.id.JavaCrash);
        	javaCrashButton.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					// Throws on purpose to force a Java crash.
					throw new RuntimeException();
				}
				
        	});
	}
	
	/**
	 * Looks up the connection override widgets and wires their enabled-state rules. These
	 * listeners also fire when loadSettings calls setChecked on a box whose state changes.
	 */
	private void initConnectionFields(View view) {
		addressInput = view.findViewById(R.id.Input_Address);
        portInput = view.findViewById(R.id.Input_Port);
        spAddressInput = view.findViewById(R.id.Input_Address_SP);
        gatewayInput = view.findViewById(R.id.Input_Gateway);
        vtpProxyInput = view.findViewById(R.id.Input_VTP_Proxy);
        sslCheckBox = view.findViewById(R.id.SSL_checkbox);
        vtpCheckBox = view.findViewById(R.id.VTP_checkbox);

        customSettingsCheckBox = view.findViewById(R.id.use_custom_settings_checkbox);
        // This listener reads addressCheckBox and the other override boxes, which are assigned
        // further down. It only runs on a later check change, by which time they are set.
        customSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning the master off disables every input and every override box, SSL and VTP
				// included.
				if ( isChecked == false )
				{
					addressInput.setEnabled(false);
		            portInput.setEnabled(false);
		            spAddressInput.setEnabled(false);
		            gatewayInput.setEnabled(false);
		            vtpProxyInput.setEnabled(false);
		            
		            addressCheckBox.setEnabled(false);
		            portCheckBox.setEnabled(false);
		            spAddressCheckBox.setEnabled(false);
		            gatewayCheckBox.setEnabled(false);
		            vtpProxyCheckBox.setEnabled(false);
		            sslVtpCheckBox.setEnabled(false);
		            sslCheckBox.setEnabled(false);
		            vtpCheckBox.setEnabled(false);
				}
				else
				{
		            // Turning the master on re-enables the override boxes, and each input then
		            // follows its own box. For example, with the address box checked and the port
		            // box unchecked, only the address input becomes editable.
		            addressCheckBox.setEnabled(true);
		            portCheckBox.setEnabled(true);
		            spAddressCheckBox.setEnabled(true);
		            gatewayCheckBox.setEnabled(true);
		            vtpProxyCheckBox.setEnabled(true);
		            sslVtpCheckBox.setEnabled(true);
		            
					addressInput.setEnabled(addressCheckBox.isChecked());
		            portInput.setEnabled(portCheckBox.isChecked());
		            spAddressInput.setEnabled(spAddressCheckBox.isChecked());
		            gatewayInput.setEnabled(gatewayCheckBox.isChecked());
		            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
		            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
		            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
				}
			}
        	
        });
        
        addressCheckBox = view.findViewById(R.id.Input_Address_checkbox);
        // Per-field rule: the input follows its override box. This listener does not look at the
        // master box; the box can only be clicked while the master is on, because it is disabled
        // otherwise.
        addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
					addressInput.setEnabled(false);
				}
				else
				{
					addressInput.setEnabled(true);
				}
			}
        	
        });

        portCheckBox = view.findViewById(R.id.Input_Port_checkbox);
        portCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
		            portInput.setEnabled(false);
				}
				else
				{
		            portInput.setEnabled(true);
				}
			}
        	
        });

        spAddressCheckBox = view.findViewById(R.id.Input_Address_SP_checkbox);
        spAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
		            spAddressInput.setEnabled(false);
				}
				else
				{
		            spAddressInput.setEnabled(true);
				}
			}
        	
        });

        gatewayCheckBox = view.findViewById(R.id.Input_Gateway_checkbox);
        gatewayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
		            gatewayInput.setEnabled(false);
				}
				else
				{
		            gatewayInput.setEnabled(true);
				}
			}
        	
        });

        vtpProxyCheckBox = view.findViewById(R.id.Input_VTP_Proxy_checkbox);
        vtpProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
		            vtpProxyInput.setEnabled(false);
				}
				else
				{
		            vtpProxyInput.setEnabled(true);
				}
			}
        	
        });

        sslVtpCheckBox = view.findViewById(R.id.Input_SSL_VTP_checkbox);
        // SSL and VTP have one shared override box that enables or disables both of their
        // checkboxes together.
        sslVtpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isChecked == false )
				{
		            sslCheckBox.setEnabled(false);
		            vtpCheckBox.setEnabled(false);
				}
				else
				{
		            sslCheckBox.setEnabled(true);
		            vtpCheckBox.setEnabled(true);
				}
			}
        	
        });
        
        // Applies the enabled rules once for the master state right after inflation. loadSettings
        // repeats them after it has filled in the stored values.
        if ( customSettingsCheckBox.isChecked() == true )
        {
            addressCheckBox.setEnabled(true);
            portCheckBox.setEnabled(true);
            spAddressCheckBox.setEnabled(true);
            gatewayCheckBox.setEnabled(true);
            vtpProxyCheckBox.setEnabled(true);
            sslVtpCheckBox.setEnabled(true);
            
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            spAddressInput.setEnabled(spAddressCheckBox.isChecked());
            gatewayInput.setEnabled(gatewayCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        }
        else
        {
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            spAddressInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            spAddressCheckBox.setEnabled(false);
            gatewayCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
	}
	
	/**
	 * Fills three optional info lines from the default display's metrics; each TextView is skipped
	 * when the layout lacks it.
	 */
	private void initDisplayInfo(View v) {
		resolutionText = v.findViewById(R.id.Resolution);
        scaleFactorText = v.findViewById(R.id.ScaleFactor);
        pixelsPerInchText = v.findViewById(R.id.PixelsPerInch);
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (resolutionText != null) {
        	// The screen diagonal comes from the pixels-per-inch of each axis. For example, 1080 x
        	// 1920 at 420 dpi gives 2.571 in and 4.571 in, so sqrt(6.61 + 20.90) = 5.245, shown as
        	// "5.2 inch".
        	double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        	double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        	double diagonalInches = Math.sqrt(x + y);
            String debugResText = getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels) + " (" + String.format("%.1f", diagonalInches) + " inch)";
            resolutionText.setText(debugResText);
        }
        
        if ( scaleFactorText != null ) {
        	float density = metrics.density;
        	String scaleSizeText = "";
        	// Maps density to a bucket by upper bounds. For example, 2.625 is above 2.00 and at
        	// most 3.00, so it is shown as XXHDPI; anything above 4.00 is shown as UNKNOWN.
        	if (density <= 0.75) {
        		scaleSizeText = "LDPI";
        	} else if (density <= 1.00) {
        		scaleSizeText = "MDPI"; // default
        	} else if (density <= 1.50) {
        		scaleSizeText = "HDPI";
        	} else if (density <= 2.00) {
        		scaleSizeText = "XHDPI";
        	} else if (density <= 3.00) {
        		scaleSizeText = "XXHDPI";
        	} else if (density <= 4.00) {
        		scaleSizeText = "XXXHDPI";
        	} else if (density > 4.00) {
        		scaleSizeText = "UNKNOWN";
        	}
        	scaleFactorText.setText(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + scaleSizeText + ")");
        	
        }
        
        if ( pixelsPerInchText != null) {
			// Converts the pixel size to dp by dividing by density; for example, 1080 px at
			// density 2.625 gives about 411.4 dp.
			float dpWidth = metrics.widthPixels / metrics.density;
			float dpHeight = metrics.heightPixels / metrics.density;
			AppLog.debug("METRICS", "Width: dp" + dpWidth + " Height: " + dpHeight + "dp");
        	// smallestScreenWidthDp comes from the current resource configuration and is shown
        	// next to the computed dp width and height.
        	int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        	String dpiText = getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + " ( sw" + smallestScreenWidthDp + "dp ->" + " " + dpWidth + " x " + dpHeight + " )";
        	pixelsPerInchText.setText(dpiText);
        }
	}
	
	private void initAudioMethod(View view) {
		// The group is checked for the stored value before any listener is attached, so this
		// initial selection does not write the value straight back. Values other than -1, 0 and 1
		// leave the group as inflated.
		int audioMethod = AudioSettings.getInstance().getAudioMethod();
		audioMethodGroup = view.findViewById(R.id.RadioGroup_AudioMethode);
		if(audioMethod == -1) {
			audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
		}
		if(audioMethod == 1) {
			audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
		}
		if(audioMethod == 0) {
			audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
		}
		
		unknownAudioRadio = view.findViewById(R.id.RadioButton_UnknownAudioMethode);
		// Each radio writes only when it becomes checked; the callback of the sibling being
		// unchecked is ignored. The value is stored at once and does not wait for saveSettings.
		unknownAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setAudioMethod(-1);
				}
			}
		});
		
		slesAudioRadio = view.findViewById(R.id.RadioButton_SLESAudioMethode);
		slesAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setAudioMethod(1);
				}
				
			}
		});
		
		javaAudioRadio = view.findViewById(R.id.RadioButton_JavaAudioMethode);
		javaAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setAudioMethod(0);
				}
			}
		});
	}
	
	private void initEchoCanceller(View view) {
		echoCancellerGroup = view.findViewById(R.id.RadioGroup_EchoCanceller);
		// As with the audio method, the stored value is shown before listeners exist. The switch
		// has no default, so an unknown value leaves the layout's selection.
		int selectedAEC = AudioSettings.getInstance().getEchoCanceller();
		switch(selectedAEC) {
			case -1:
				echoCancellerGroup.check(R.id.RadioButton_EC_Off);
				break;
			case 0:
				echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
				break;
			case 1:
				echoCancellerGroup.check(R.id.RadioButton_EC_Native);
				break;
		}
		
		ecOffRadio = view.findViewById(R.id.RadioButton_EC_Off);
		// Writes -1 to AudioSettings as soon as this radio is selected.
		ecOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setEchoCanceller(-1);
				}
			}
		});
		
		ecVccbRadio = view.findViewById(R.id.RadioButton_EC_VCCB);
		ecVccbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setEchoCanceller(0);
				}
			}
		});
		
		ecNativeRadio = view.findViewById(R.id.RadioButton_EC_Native);
		ecNativeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					AudioSettings.getInstance().setEchoCanceller(1);
				}
			}
		});
	}
    
	/**
	 * Both the lookup and the click are wrapped, so a missing button or a failing showEventList is
	 * logged instead of crashing the screen.
	 */
	private void initEventListButton(View v) {
		try {
			Button btn = v.findViewById(R.id.ButtonShowEventList);
			btn.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v) {
					try {
						showEventList();
					}
					catch (Throwable e) {
						AppLog.error( "MobileVoip", "", e);
					}
				}
			});
		}
		catch (Throwable e) {
			AppLog.exception("mobilevoip",e);
		}
		
	}
	
	private void initOverviewButton(View v) {
		try {
			Button btn = v.findViewById(R.id.ButtonShowOverview);
			btn.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					try {
						// Opens OverviewFragment as a detail view with no bundle. The listener is
						// set in onAttach and cleared in onDetach, so a click while detached ends
						// in the catch below.
						m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewFragment(), null, Boolean.FALSE);
					}
					catch (Throwable e) {
						AppLog.error( "MobileVoip", "", e);
					}
				}
				
			});
		}
		catch (Throwable e) {
			AppLog.exception("mobilevoip",e);
		}
	}
	
	private void initTestAudioButton(View view) {

		testAudioButton = view.findViewById(R.id.ButtonTestAudio);
		testAudioButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The test call runs under the CLock inside a DebugLog scope. The finally pops the
				// scope and then unlocks, releasing in the reverse order of acquiring.
				CLock.getInstance().myLock();
				DebugLog.pushScope();
				try 
				{
					CJavaVoipCommonCodebaseItf.getInstance().TestFunction();
				}
				finally 
				{
					DebugLog.popScope();
					CLock.getInstance().myUnlock();
				} 
			}
			
			});	
	}

    private void initTimerButton(View view) {
        setTimeInput = view.findViewById(R.id.inputSetTime);
        timerStartButton = view.findViewById(R.id.ButtonTimerStart);
        timerStartButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // The catch below swallows every Throwable, so the unlock after it always runs
                // even though it is not in a finally.
                CLock.getInstance().myLock();
                try 
                {
                    // The text is read as milliseconds in Integer.decode syntax, so "5000" and
                    // "0x1388" both mean five seconds; the tick interval is 1 ms. Invalid input
                    // throws here and is swallowed below, so no timer starts and the running flag
                    // is not set. A timer still running is cancelled once the new one is made.
                    CountDownTimer previousTimer = countDownTimer;
                    countDownTimer = new CountDownTimer(Integer.decode(setTimeInput.getText().toString()), 1)
                    {           
                        
                        @Override
                        public void onFinish()
                        {
                            // On expiry the debug timer's running flag is cleared under the lock;
                            // any failure here is ignored.
                            CLock.getInstance().myLock();
                            try 
                            {
                                getApp().debugTimer.setRunning(false);
                                countDownTimer.cancel();
                            } 
                            catch (Throwable e)
                            {                                   
                            }
                            CLock.getInstance().myUnlock();
                        }
                        
                        @Override
                        public void onTick(long millisUntilFinished)
                        {                   
                        }
                    };
                    if (previousTimer != null)
                        previousTimer.cancel();
                    countDownTimer.start();
                    // The running flag is set only after a timer has been created and started
                    // without throwing.
                    getApp().debugTimer.setRunning(true);
                } 
                catch (Throwable e) 
                {
                }
                CLock.getInstance().myUnlock();                 
            }   
        });
    }
    
    /**
     * Loads the stored trace settings into the widgets before any listener or watcher is attached,
     * so filling them does not write back or re-apply tracing. The defaults are an empty IP, port
     * 7600, network tracing off, LogCat on and file tracing off.
     */
    private void initTraceSettings(View view) {
        logCatTraceCheckBox = view.findViewById(R.id.checkbox_logcattrace);
        fileTraceCheckBox = view.findViewById(R.id.checkbox_filetrace);
        networkTraceCheckBox = view.findViewById(R.id.checkbox_networktrace);
        networkTraceAddress = view.findViewById(R.id.edittext_networktraces_adress);
        networkTracePort = view.findViewById(R.id.edittext_networktraces_port);
             
        networkTraceAddress.setText(getApp().settings.getString("NetworkTraces_IP", ""));
        networkTracePort.setText(Integer.toString(getApp().settings.getInt("NetworkTraces_port", 7600)));
        networkTraceCheckBox.setChecked(getApp().settings.getBoolean("NetworkTraces_enabled", false));
        
        networkTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                    // Enabling requires both fields to be non-empty; otherwise a toast is shown
                    // and the box is unchecked again. That setChecked(false) calls this listener
                    // again with false, which stores the disabled flag and applies network
                    // tracing.
                    if ( isChecked == true )
                    {
                        if ( networkTraceAddress.getText().toString().isEmpty() )
                        {
                            getApp().userAccountControl.showToast("Before enabling network traces fill in the IP-adress field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceCheckBox.setChecked(false);
                            return;
                        }
                        if ( networkTracePort.getText().toString().isEmpty() )
                        {
                            getApp().userAccountControl.showToast("Before enabling network traces fill in the port field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceCheckBox.setChecked(false);
                            return;
                        }
                        
                        getApp().settings.putString("NetworkTraces_IP", networkTraceAddress.getText().toString());
                        // The port is parsed here as a plain decimal with parseInt, for example
                        // "7600" gives 7600, unlike the Integer.decode parsing used for other
                        // inputs on this screen.
                        getApp().settings.putInt("NetworkTraces_port", Integer.parseInt(networkTracePort.getText().toString()));
                        getApp().settings.putBoolean("NetworkTraces_enabled", true);
                        // Settings are stored before TraceManager applies them, because the apply
                        // step is called without arguments.
                        TraceManager.getInstance().applyNetworkTrace();
                    }
                    else
                    {
                        // Setting the box to false when it is already unchecked does not fire the
                        // listener again.
                        networkTraceCheckBox.setChecked(false);
                        getApp().settings.putBoolean("NetworkTraces_enabled", false);
                        TraceManager.getInstance().applyNetworkTrace();
                    }
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }        
                
            }
            
        });
        
        logCatTraceCheckBox.setChecked(getApp().settings.getBoolean("LogCatTraces_enabled", true));
        logCatTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                    // The box state is stored and LogCat tracing is re-applied immediately on each
                    // change.
                    getApp().settings.putBoolean("LogCatTraces_enabled", isChecked);
                    TraceManager.getInstance().applyLogCatTrace();
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }
                
            }
            
        });
        
        fileTraceCheckBox.setChecked(getApp().settings.getBoolean("FileTraces_enabled", false));
        fileTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                    // The box state is stored and file tracing is re-applied immediately on each
                    // change.
                    getApp().settings.putBoolean("FileTraces_enabled", isChecked);
                    TraceManager.getInstance().applyFileTrace();
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }        
                
            }
            
        });
        
        networkTraceAddress.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to the address stores it and calls applyNetworkTrace; the stored
                // enabled flag is not checked here.
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                    getApp().settings.putString("NetworkTraces_IP", networkTraceAddress.getText().toString());
                    TraceManager.getInstance().applyNetworkTrace();
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }        
                
            }
        });
        
        networkTracePort.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                	// Text that is not a number, such as the empty field while typing, returns
                	// early and keeps the last stored port. The finally still pops the scope and
                	// unlocks.
                	int newPort = -1;
                	try {
                		newPort = Integer.parseInt(networkTracePort.getText().toString());
                	}
                	catch (NumberFormatException e) {
                		return;
                	}
                    getApp().settings.putInt("NetworkTraces_port", newPort);
                    TraceManager.getInstance().applyNetworkTrace();
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }
                
            }
        });
        
    }
    
	/**
	 * The set button sends the delay and duration parsed with Integer.decode, so "0x10" is 16. Any
	 * parse or call failure is logged and nothing is changed. The clear button sends 0 and 0.
	 */
	private void initUdpDisruptionButtons(View view) {
		udpDelayInput = view.findViewById(R.id.inputSetUdpDiruptionDelay);
        udpDurationInput = view.findViewById(R.id.inputSetUdpDiruptionDuration);
		
        Button udpDisruptionSetButton = view.findViewById(R.id.ButtonetUdpDiruptionSet);
		udpDisruptionSetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();	
				try {
					// The delay field is passed first and the duration second; loadSettings fills
					// them back from getDisruptionInterval and getRecoveryInterval.
					getApp().appCommunication.setUdpDisruption(Integer.decode(udpDelayInput.getText().toString()), Integer.decode(udpDurationInput.getText().toString()));
				}
				catch (Throwable e) {
					AppLog.exception("SetTestCallUdpDisruption",e);
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
        	
        });
        
        Button udpDisruptionClearButton = view.findViewById(R.id.ButtonetUdpDiruptionClear);
		udpDisruptionClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try {
					getApp().appCommunication.setUdpDisruption(0, 0);
				}
				catch (Throwable e) {
					AppLog.exception("SetTestCallUdpDisruption CLEAR",e);
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
        });
	}
	
    /**
     * The VoIP call is over while the call screen shows this fragment: closes the call screen. A
     * running callback call goes on.
     */
    public void endCall() {
        ScreenManager.getInstance().stopCall(getBaseActivity());
    }

    /**
     * Opens EventListFragment as a detail view with a bundle that holds the Events list type and
     * the sNumber of a freshly constructed CUniqueNr. It needs the attached listener that onAttach
     * provides.
     */
    public void showEventList() {
        final IConfigurationStorage.CUniqueNr clientId = new IConfigurationStorage.CUniqueNr();
        final Bundle bundle = new Bundle();
        bundle.putInt("ListType", EventListType.Events.m_iValue);
        bundle.putString("ClientId", clientId.sNumber);

        m_onItemSelectedListener.onDisplayDetailFragment(bundle, DebugSettingsFragment.this, new EventListFragment(), null, Boolean.FALSE);
    }

	/**
	 * Copies the stored test endpoints, UDP disruption values and enforced codec into the widgets
	 * under the CLock. The setChecked calls fire the listeners attached in the init methods
	 * whenever a box changes state.
	 */
	public void loadSettings() {
		CLock.getInstance().myLock();
		try {
			Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
			Connections.TestServiceProcessor serviceProcessor = Connections.getInstance().GetTestServiceProcessor();
			Connections.TestVoipGateway voipGateway = Connections.getInstance().GetTestVoipGateway();
			customSettingsCheckBox.setChecked(server.use_custom_settings);
			addressInput.setText(server.address);
			addressCheckBox.setChecked(server.overrule_address);
			portInput.setText(Integer.toString(server.port));
            portCheckBox.setChecked(server.overrule_port);
            spAddressInput.setText(serviceProcessor.address);
            spAddressCheckBox.setChecked(serviceProcessor.overrule_address);
            gatewayInput.setText(voipGateway.address);
            gatewayCheckBox.setChecked(voipGateway.overrule_address);
            vtpProxyInput.setText(server.vtpProxy);
            vtpProxyCheckBox.setChecked(server.overrule_vtpProxy);
            sslCheckBox.setChecked(server.ssl);
            vtpCheckBox.setChecked(server.vtp);
            sslVtpCheckBox.setChecked(server.overrule_ssl_vtp);
            
            // With no disruption stored, both fields show "0", the same values that the clear
            // button sends.
            CallInfo.DisruptionSettings disruption = getApp().appCommunication.getUdpDisruption();
            if (disruption != null) {
            	udpDelayInput.setText(Integer.toString(disruption.getDisruptionInterval()));
            	udpDurationInput.setText(Integer.toString(disruption.getRecoveryInterval()));
            }
            else {
            	udpDelayInput.setText("0");
            	udpDurationInput.setText("0");
            }
            
            // The enforced codec is matched to a list entry by codec, data rate, frame time and
            // sample rate, not by object identity. The first match is selected without animation;
            // if nothing matches, the box is still checked and the spinner keeps its current
            // selection.
            Media.TCodec enforcedCodec = CallControl.getInstance().GetEnforcedCodec();
        
	        if(enforcedCodec != null)
	        {
	        	if ( codecCheckBox != null )
	        	{
	        		codecCheckBox.setChecked(true);
	        	}
	        	
	        	for(int i = 0; i < codecs.size(); i++)
	        	{
	        		Media.TCodec codec = codecs.get(i);
	        		
	        		if( (enforcedCodec.getCodec() == codec.getCodec()) &&
	        			(enforcedCodec.getDataRate() == codec.getDataRate()) &&
	        			(enforcedCodec.getFrameTime() == codec.getFrameTime()) &&
	        			(enforcedCodec.getSampleRate() == codec.getSampleRate()))
	        		{
	        			if ( codecSpinner != null )
	        			{
	        				codecSpinner.setSelection(i, false);
	        			}
	        			
	        			break;
	        		}
	        	}
	        }
	        else
	        {
	        	if ( codecCheckBox != null )
	        	{
	        		codecCheckBox.setChecked(false);
	        	}
	        }
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		
		// The enabled state is re-applied after the values are filled because the setChecked calls
		// above can enable an input through its own box's listener even while the master box is
		// off.
		if ( customSettingsCheckBox.isChecked() == true )
        {
            // The gateway input and the gateway checkbox keep their current state here.
            addressInput.setEnabled(addressCheckBox.isChecked());
            portInput.setEnabled(portCheckBox.isChecked());
            spAddressInput.setEnabled(spAddressCheckBox.isChecked());
            vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());
            sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
            vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
        }
        else
        {
            // Master off: inputs and override boxes are disabled whatever their stored checked
            // state.
            addressInput.setEnabled(false);
            portInput.setEnabled(false);
            spAddressInput.setEnabled(false);
            gatewayInput.setEnabled(false);
            vtpProxyInput.setEnabled(false);
            
            addressCheckBox.setEnabled(false);
            portCheckBox.setEnabled(false);
            spAddressCheckBox.setEnabled(false);
            vtpProxyCheckBox.setEnabled(false);
            sslVtpCheckBox.setEnabled(false);
            sslCheckBox.setEnabled(false);
            vtpCheckBox.setEnabled(false);
        }
	}

	/**
	 * Hides main_pane if the view exists and contains it; before view creation, or without that
	 * id, nothing happens.
	 */
	@Override
	public void hideMainPane()
	{
		if ( getView() != null )
		{
	        View mainPane = getView().findViewById(R.id.main_pane);
			
			if ( mainPane != null )
			{
				mainPane.setVisibility(View.GONE);
			}
		}
	}

	public void saveSettings() {
		CLock.getInstance().myLock();
		try
		{
			Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
			Connections.TestServiceProcessor serviceProcessor = Connections.getInstance().GetTestServiceProcessor();
			Connections.TestVoipGateway voipGateway = Connections.getInstance().GetTestVoipGateway();
			
			// Integer.decode reads the port in Java integer syntax, so "8080" and "0x1F90" both
			// give 8080, while "010" gives 8. An empty or non-numeric port keeps the stored port.
			// The three test endpoints are only written when at least one field
			// differs from what Connections holds, and then all three are written together.
			int port;
			try {
				port = Integer.decode(portInput.getText().toString());
			} catch (NumberFormatException e) {
				port = server.port;
			}
			if ((customSettingsCheckBox.isChecked() != server.use_custom_settings) ||
				(addressInput.getText().toString().compareTo(server.address) != 0) ||
				(addressCheckBox.isChecked() != server.overrule_address) ||
				(port != server.port) ||
				(portCheckBox.isChecked() != server.overrule_port) ||
				(spAddressInput.getText().toString().compareTo(serviceProcessor.address) != 0) ||
				(spAddressCheckBox.isChecked() != serviceProcessor.overrule_address) ||
				(gatewayInput.getText().toString().compareTo(voipGateway.address) != 0) ||
				(gatewayCheckBox.isChecked() != voipGateway.overrule_address) ||
				(vtpProxyInput.getText().toString().compareTo(server.vtpProxy) != 0) ||
				(vtpProxyCheckBox.isChecked() != server.overrule_vtpProxy) ||
				(sslCheckBox.isChecked() != server.ssl) ||
				(vtpCheckBox.isChecked() != server.vtp) ||
				(sslVtpCheckBox.isChecked() != server.overrule_ssl_vtp))
			{
				Connections.getInstance().SetTestConnectionServer(customSettingsCheckBox.isChecked(),
																  addressInput.getText().toString(),
																  addressCheckBox.isChecked(),
																  port,
																  portCheckBox.isChecked(),
																  vtpProxyInput.getText().toString(),
																  vtpProxyCheckBox.isChecked(),
																  sslCheckBox.isChecked(),
																  vtpCheckBox.isChecked(),
																  sslVtpCheckBox.isChecked());
				
				Connections.getInstance().SetTestServiceProcessor(customSettingsCheckBox.isChecked(),
						  spAddressInput.getText().toString(), spAddressCheckBox.isChecked());
				
				Connections.getInstance().SetTestVoipGateway(customSettingsCheckBox.isChecked(),
						  gatewayInput.getText().toString(), gatewayCheckBox.isChecked());
			}
			
	        // The codec is enforced only when the codec box exists and is checked and the spinner
	        // exists. The return inside the try still runs the finally, so the lock is released.
	        if ( codecCheckBox != null )
			{
	        	if ( codecCheckBox.isChecked() == true && codecSpinner != null )
				{
		        	Media.TCodec codec = (Media.TCodec) codecSpinner.getSelectedItem();
				
					CallControl.getInstance().SetEnforcedCodec(codec);
					return;
				}
			}
        
			// In every other case, including a missing codec checkbox, the enforced codec is
			// reset.
			CallControl.getInstance().ResetEnforcedCodec();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	
	/**
	 * The stored mic recording flag, false by default, is shown before the listener is attached.
	 * After that, every change is written to settings at once under the lock and a DebugLog scope.
	 */
	public void initRecordMicCheckBox(View view) {
        recordMicCheckBox = view.findViewById(R.id.RecordMic_checkbox);
        recordMicCheckBox.setChecked(getApp().settings.getBoolean("EnableMicRecording", false));
        
        recordMicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                CLock.getInstance().myLock();
                DebugLog.pushScope();
                try
                {
                    getApp().settings.putBoolean("EnableMicRecording", isChecked);
                }
                finally
                {
                    DebugLog.popScope();
                    CLock.getInstance().myUnlock();
                }        
			}
        	
        });
	}

	/**
	 * Requires the host activity to implement OnDisplayDetailFragmentListener and keeps it for
	 * opening detail fragments; otherwise it throws ClassCastException with the host's name.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
		if( !(context instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
			throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}
		m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
	}

	/**
	 * Pops one child fragment if any is on the child back stack and reports the back press as
	 * handled. It returns false only when the stack is empty; a failed pop is logged and still
	 * returns true.
	 */
	@Override
	public boolean onBackPressed() {
	try {
		if( getChildFragmentManager().getBackStackEntryCount() <= 0) {
			return false;
		}
		getChildFragmentManager().popBackStack();
	}
	catch(Exception e) {
		AppLog.error("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());	
	}
	return true;
	}

	/**
	 * The view is inflated without attaching it to the container. initCodecSpinner and
	 * initConnectionFields must run here, before onResume calls loadSettings, which uses codecs
	 * and the connection widgets.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,	final ViewGroup container, final Bundle savedInstanceState) {
		AppLog.info("VIEW", "Creating DebugSettings Fragment");
		final View view = inflater.inflate(getLayoutIds(), container, false);

		initDisplayInfo(view);
		initEchoCanceller(view);
		initAudioMethod(view);
		initCodecSpinner(view);
        initRecordMicCheckBox(view);
        initTraceSettings(view);
		initConnectionFields(view);
		initUdpDisruptionButtons(view);
        initTimerButton(view);
		initOverviewButton(view);
		initEventListButton(view);
		initTestAudioButton(view);
		initCrashButton(view);
		
        return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener means any later button that opens a detail fragment fails with an
		// exception, which its catch logs.
		m_onItemSelectedListener = null;
	}

	/**
	 * Every pause writes the widget values back, so edits survive leaving the screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveSettings();
	}

	/**
	 * Every resume reloads from the stored sources, then shows the title set in the constructor.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadSettings();
		getBaseActivity().getTitleBar().setTitle(mTitle);
	}

	/**
	 * Shows main_pane again if the view exists and contains it; it mirrors hideMainPane.
	 */
	@Override
	public void showMainPane()
	{
		if ( getView() != null )
		{
	        View mainPane = getView().findViewById(R.id.main_pane);
			
			if ( mainPane != null )
			{
				mainPane.setVisibility(View.VISIBLE);
			}
		}
	}
	
    /**
     * Static, so the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_debugsettings;
    }
    
}
