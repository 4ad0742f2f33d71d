package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.List;

/**
 * Told by UCFMessageManager, on the main thread, when a device's missed calls, alarms or contacts
 * have arrived and been stored in UCFServiceManager.
 */
public interface ISipMessageReceivedListener {

    void onMissedCallsReceived();

    void onAlarmsReceived();

    void onAvailableServiceContactsReceived(String serviceId, List<UCFServiceContact> availableServiceContacts);
}
