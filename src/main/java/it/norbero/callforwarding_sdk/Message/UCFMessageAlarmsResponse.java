/*
 * Holds the device's reply to an alarms request, which Gson decodes from the alarms JSON array.
 * getAlarms turns each raw Alarm into a UCFAlarm. Each alarm takes the message's service_id,
 * because the entries themselves carry no service.
 */
package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarms that the device of a service keeps.
 */
public class UCFMessageAlarmsResponse extends UCFMessageBase {

    public static final String TYPE = "get_alarms_resp";

    /** One alarm as the device sends it; UCFMessageAlarmEvent carries one too. */
    static class Alarm {
        @SerializedName("id")
        String id;
        @SerializedName("type")
        int type;
        @SerializedName("state")
        int state;
        @SerializedName("date_time")
        long dateTime;
        @SerializedName("sender")
        String sender;
        @SerializedName("topological_code")
        String topologicalCode;
        @SerializedName("emergency_call")
        boolean emergencyCall;
        @SerializedName("emergency_auto_insertion")
        boolean emergencyAutoInsertion;

        /**
         * Copies the wire fields one to one; serviceId comes from the enclosing message, so the
         * caller has to pass it in.
         */
        UCFAlarm toAlarm(String serviceId) {
            return new UCFAlarm(id, serviceId, type, state, dateTime, sender, topologicalCode, emergencyCall, emergencyAutoInsertion);
        }
    }

    @SerializedName("alarms")
    private List<Alarm> alarms = new ArrayList<>();

    public UCFMessageAlarmsResponse() {
        super(TYPE);
    }

    /**
     * Builds a new list on each call, in the order the device sent. When the JSON has no alarms
     * key, the list created by the no-argument constructor stays empty, so the result is an empty
     * list.
     */
    public List<UCFAlarm> getAlarms() {
        List<UCFAlarm> list = new ArrayList<>();
        for (Alarm a : alarms) {
            list.add(a.toAlarm(serviceId));
        }
        return list;
    }
}
