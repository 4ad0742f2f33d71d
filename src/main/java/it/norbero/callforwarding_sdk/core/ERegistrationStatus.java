package it.norbero.callforwarding_sdk.core;

/**
 * SIP registration state of the app. IncomingDisabled means registered with incoming calls off.
 */
public enum ERegistrationStatus {
    None,
    Progress,
    Ok,
    IncomingDisabled,
    Failed
}
