package it.norbero.callforwarding_sdk.interfaces;

/**
 * Told by UCFManager where the call's audio goes after each routing.
 */
public interface IAudioOutputChangedListener {

    enum EAudioOutput {
        EarSpeaker,
        Headset,
        Bluetooth,
        Speaker
    }

    void onAudioOutputChanged(EAudioOutput output);
}
