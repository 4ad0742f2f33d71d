package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

/**
 * Told by UCFManager, on the main thread, of every change of the SIP registration status.
 */
public interface IRegistrationChangedListener {

    void registrationChanged(ERegistrationStatus status);
}
