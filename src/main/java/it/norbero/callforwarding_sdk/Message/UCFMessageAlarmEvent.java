package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

/**
 * A new alarm that the device sends on its own, without a request.
 */
public class UCFMessageAlarmEvent extends UCFMessageBase {

    public static final String TYPE = "alarm_event";

    @SerializedName("alarm")
    private UCFMessageAlarmsResponse.Alarm alarm;

    public UCFMessageAlarmEvent() {
        super(TYPE);
    }

    public UCFAlarm getAlarm() {
        return alarm.toAlarm(serviceId);
    }
}
