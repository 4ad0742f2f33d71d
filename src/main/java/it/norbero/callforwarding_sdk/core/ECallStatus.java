package it.norbero.callforwarding_sdk.core;

/**
 * State of the active call.
 */
public enum ECallStatus {
    None,
    Requested,
    Ringing,
    Accepted,
    StreamsRunning,
    Terminated
}
