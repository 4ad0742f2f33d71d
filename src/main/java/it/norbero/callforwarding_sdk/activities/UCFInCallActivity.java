/*
 * Key presses reach onKeyDown, which turns the headset-hook and end-call keys into a call to
 * onAudioDeviceCommandChanged. A subclass therefore handles a hardware end-call key and any other
 * TERMINATE_CALL command in one override. The remaining callbacks are empty hooks for subclasses
 * to fill in.
 */
package it.norbero.callforwarding_sdk.activities;

import android.view.KeyEvent;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ICallListener;

/**
 * Base of the call screens: the call and audio callbacks, empty here. A headset's end-call key
 * pressed during a call comes as the TERMINATE_CALL command.
 */
public class UCFInCallActivity extends UCFGenericActivity implements ICallListener, IAudioOutputChangedListener, IAudioDeviceCommandListener {

    @Override
    public void onCallRequested() {
    }

    @Override
    public void onCallRequestAccepted() {
    }

    @Override
    public void onCallStreamsRunning() {
    }

    @Override
    public void onCallTerminated() {
    }

    @Override
    public void onAudioOutputChanged(EAudioOutput output) {
    }

    @Override
    public void onAudioDeviceCommandChanged(EAudioDeviceCommand command) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys count, but only while UCFCallManager reports an active call.
        if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_ENDCALL)
                && UCFCallManager.getInstance().isCallActive()) {
            onAudioDeviceCommandChanged(EAudioDeviceCommand.TERMINATE_CALL);
            // Returning true consumes the event, so the default Activity handling does not also
            // act on the key.
            return true;
        }
        // Other keys, and these two keys outside a call, keep the platform behaviour.
        return super.onKeyDown(keyCode, event);
    }
}
