package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * Asks the device of a service for its contacts, its alarms or its missed calls. The answers are
 * UCFMessageContactsResponse, UCFMessageAlarmsResponse and UCFMessageMissedCallsResponse.
 */
public class UCFMessageDeviceDataRequest extends UCFMessageBase {

    public enum Kind {
        CONTACTS("get_contacts_req"),
        ALARMS("get_alarms_req"),
        MISSED_CALLS("get_missed_calls_req");

        final String type;

        Kind(String type) {
            this.type = type;
        }
    }

    public UCFMessageDeviceDataRequest(Kind kind, UCFService service, String fromFullUsername, UCFMessageBaseListener listener) {
        super(kind.type, service, fromFullUsername, listener);
    }
}
