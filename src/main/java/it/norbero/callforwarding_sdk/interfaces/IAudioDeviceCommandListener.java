package it.norbero.callforwarding_sdk.interfaces;

/**
 * Told of a command given on an audio device during a call, such as a headset's end-call key.
 */
public interface IAudioDeviceCommandListener {

    enum EAudioDeviceCommand {
        TERMINATE_CALL
    }

    void onAudioDeviceCommandChanged(EAudioDeviceCommand command);
}
