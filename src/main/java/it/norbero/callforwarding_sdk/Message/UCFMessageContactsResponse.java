/*
 * Carries the device's reply to a contacts request: the contact entries plus the device's service
 * state and its two timestamps. getContacts turns each raw entry into a UCFServiceContact tied to
 * the message's service_id.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts (calling stations, intercoms, ...) that the device of a service offers, with the
 * device's service state (1 call forwarding on; 2 Wi-Fi off until wifi_off_ts) and its time.
 */
public class UCFMessageContactsResponse extends UCFMessageBase {

    public static final String TYPE = "get_contacts_resp";

    static class Contact {
        @SerializedName("id")
        String id;
        @SerializedName("name")
        String name;
        @SerializedName("call_type")
        String callType;
        @SerializedName("topological_code")
        String topologicalCode;
    }

    @SerializedName("contacts")
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Integer rather than int, so a reply without service_state reads as null instead of 0.
     */
    @SerializedName("service_state")
    private Integer serviceState;
    /**
     * Both timestamps are primitive longs, so a missing key reads as 0.
     */
    @SerializedName("service_state_ts")
    private long serviceStateTimestamp;
    @SerializedName("wifi_off_ts")
    private long wifiOffTimestamp;

    public UCFMessageContactsResponse() {
        super(TYPE);
    }

    /**
     * Builds a new list on each call. Each contact takes the message's service_id, since the raw
     * entries do not carry one; no entries gives an empty list.
     */
    public List<UCFServiceContact> getContacts() {
        List<UCFServiceContact> list = new ArrayList<>();
        for (Contact c : contacts) {
            list.add(new UCFServiceContact(c.id, c.name, serviceId, c.callType, c.topologicalCode));
        }
        return list;
    }

    public Integer getServiceState() {
        return serviceState;
    }

    public long getServiceStateTimestamp() {
        return serviceStateTimestamp;
    }

    public long getWifiOffTimestamp() {
        return wifiOffTimestamp;
    }
}
