/*
 * An immutable alarm record. The constructor stores the raw values as given, and the getters
 * derive views from them: the type through Type.fromValue, the state as a word, and the time
 * converted from epoch seconds into a Date, milliseconds or local-format strings. Nothing is
 * checked at construction, so an out-of-range type or state only shows up as GENERIC or "set".
 */
package it.norbero.callforwarding_sdk.models;

import java.text.DateFormat;
import java.util.Date;

/**
 * An alarm raised by a device for a service. The type value indexes the cf_alarm_types array;
 * state 1 means the alarm was reset.
 */
public class UCFAlarm {

    /**
     * Each constant's value equals its ordinal, from 0 to 7.
     */
    public enum Type {
        GENERIC(0), FIRE(1), GAS(2), FLOOD(3), INTRUSION(4), PANIC(5), MEDICAL(6), TECHNICAL(7);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives GENERIC.
         */
        public static Type fromValue(int value) {
            // Linear search over the constants; for example 3 gives FLOOD, while 8 or -1 fall back
            // to GENERIC.
            for (Type t : values()) {
                if (t.value == value) return t;
            }
            return GENERIC;
        }
    }

    private final String id;
    private final String serviceId;
    private final int type;
    /**
     * Raw state: only 1 is read as reset, and any other value as set.
     */
    private final int state;
    /**
     * Seconds since the epoch; it is multiplied by 1000 wherever a Date or a millisecond value is
     * needed.
     */
    private final long dateTimeSeconds;
    private final String sender;
    private final String topologicalCode;
    private final boolean emergencyCall;
    private final boolean emergencyAutoInsertion;

    public UCFAlarm(String id, String serviceId, int type, int state, long dateTimeSeconds, String sender,
                    String topologicalCode, boolean emergencyCall, boolean emergencyAutoInsertion) {
        this.id = id;
        this.serviceId = serviceId;
        this.type = type;
        this.state = state;
        this.dateTimeSeconds = dateTimeSeconds;
        this.sender = sender;
        this.topologicalCode = topologicalCode;
        this.emergencyCall = emergencyCall;
        this.emergencyAutoInsertion = emergencyAutoInsertion;
    }

    public String getId() {
        return id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Type getType() {
        return Type.fromValue(type);
    }

    /**
     * "reset" for a reset alarm, "set" otherwise.
     */
    public String getState() {
        return state == 1 ? "reset" : "set";
    }

    public Date getDateTime() {
        // Date takes milliseconds, so 60 stored seconds become 60000 ms, one minute after the
        // epoch.
        return new Date(dateTimeSeconds * 1000);
    }

    /**
     * Epoch time in milliseconds.
     */
    public Long getTime() {
        return dateTimeSeconds * 1000;
    }

    /**
     * The sender, or the topological code when the device gave no sender name.
     */
    public String getShownSender() {
        // An empty sender counts as missing; the topological code returned in its place may itself
        // be null.
        return (sender != null && !sender.isEmpty()) ? sender : topologicalCode;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    public boolean isEmergencyCallEnabled() {
        return emergencyCall;
    }

    public boolean isEmergencyAutoInsertionEnabled() {
        return emergencyAutoInsertion;
    }

    public String getShortLocalTimeString() {
        // Formatted with the default locale and time zone in effect at call time.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(getDateTime());
    }

    public String getMediumLocalDateString(boolean withTime) {
        // withTime adds a short time to the medium date; otherwise only the date is shown.
        DateFormat format = withTime ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(getDateTime());
    }
}
