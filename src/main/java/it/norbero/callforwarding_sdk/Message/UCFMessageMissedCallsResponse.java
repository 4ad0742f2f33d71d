/*
 * Holds the device's reply to a missed calls request. getMissedCalls turns each raw entry into a
 * UCFMissedCall tied to the message's service_id.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls to the device of a service that nobody answered.
 */
public class UCFMessageMissedCallsResponse extends UCFMessageBase {

    public static final String TYPE = "get_missed_calls_resp";

    static class MissedCall {
        @SerializedName("id")
        String id;
        @SerializedName("caller")
        String caller;
        @SerializedName("date_time")
        long dateTime;
    }

    @SerializedName("missed_calls")
    private List<MissedCall> missedCalls = new ArrayList<>();

    public UCFMessageMissedCallsResponse() {
        super(TYPE);
    }

    /**
     * Builds a new list on each call, in the order the device sent. A reply without missed_calls
     * gives an empty list, because the field keeps its initial empty list.
     */
    public List<UCFMissedCall> getMissedCalls() {
        List<UCFMissedCall> list = new ArrayList<>();
        for (MissedCall m : missedCalls) {
            list.add(new UCFMissedCall(m.id, serviceId, m.caller, m.dateTime));
        }
        return list;
    }
}
