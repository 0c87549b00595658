/*
 * Fragment that reads and switches whether call audio goes to a Bluetooth SCO headset. A headset
 * is found by scanning the audio manager's output devices for a SCO device. On API level S (31)
 * and later the route is read and set through the communication-device calls; before that, through
 * startBluetoothSco and setBluetoothScoOn. routeAudioToBluetooth switches the route on, then
 * broadcasts so the call screen can refresh its button.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Bluetooth audio routing of a call screen: whether a Bluetooth headset is there, whether the
 * call's audio goes to it, and switching that route (Bluetooth SCO).
 */
public class BlueToothControl extends BaseFragment {

    /** How the call screen's Bluetooth button shows. */
    public enum BluetoothState { Hide, Active, Inactive, NotClickable }

    /** Whether a Bluetooth headset is there for call audio. */
    public enum BluetoothStatus { BluetoothOn, BluetoothOff }

    private AudioManager getAudioManager() {
        // requireContext throws once the fragment is detached, so every method here needs an
        // attached fragment.
        return (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private AudioDeviceInfo findBluetoothDevice() {
        // The first SCO output found wins; null when none is listed.
        for (AudioDeviceInfo device : getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return device;
            }
        }
        return null;
    }

    public BluetoothStatus getBluetoothStatus() {
        return findBluetoothDevice() != null ? BluetoothStatus.BluetoothOn : BluetoothStatus.BluetoothOff;
    }

    /** Hide without a headset, else Active while the call's audio goes to it, else Inactive. */
    public BluetoothState getBluetoothState() {
        // Without a SCO output the button is hidden, whatever the current route.
        if (getBluetoothStatus() != BluetoothStatus.BluetoothOn) {
            return BluetoothState.Hide;
        }
        AudioManager audioManager = getAudioManager();
        boolean active;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audioManager.getCommunicationDevice();
            // Active only when the chosen communication device is itself SCO; a null device counts
            // as not active.
            active = (device != null) && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        } else {
            active = audioManager.isBluetoothScoOn();
        }
        return active ? BluetoothState.Active : BluetoothState.Inactive;
    }

    /** Routes the call's audio to the Bluetooth headset, or back from it. */
    public void setBluetoothOn(boolean on) {
        AudioManager audioManager = getAudioManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = findBluetoothDevice();
            // Asking for on when no headset is found clears the route instead, the same as off.
            if (on && (device != null)) {
                audioManager.setCommunicationDevice(device);
            } else {
                audioManager.clearCommunicationDevice();
            }
        } else if (on) {
            // The SCO link is started before the route flag is set; switching off reverses that
            // order.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /** Routes the call's audio to the headset and tells the call screen to update its buttons. */
    public void routeAudioToBluetooth() {
        setBluetoothOn(true);
        requireContext().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED"));
    }
}
