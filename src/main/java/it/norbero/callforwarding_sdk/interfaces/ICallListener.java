package it.norbero.callforwarding_sdk.interfaces;

/**
 * Told by UCFCallManager, on the main thread, as the active call goes on.
 */
public interface ICallListener {

    void onCallRequested();

    void onCallRequestAccepted();

    void onCallStreamsRunning();

    void onCallTerminated();
}
