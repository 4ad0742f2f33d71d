/*
 * An immutable record of an unanswered call to a service, with the caller and when the call
 * happened.
 */
package it.norbero.callforwarding_sdk.models;

import java.util.Date;

/**
 * A call to a service that nobody answered.
 */
public class UCFMissedCall {
    private final String id;
    private final String serviceId;
    private final String caller;
    /**
     * Epoch seconds; getDateTime multiplies by 1000 because Date takes milliseconds, so 60 gives
     * one minute after the epoch.
     */
    private final long dateTimeSeconds;

    public UCFMissedCall(String id, String serviceId, String caller, long dateTimeSeconds) {
        this.id = id;
        this.serviceId = serviceId;
        this.caller = caller;
        this.dateTimeSeconds = dateTimeSeconds;
    }

    public String getId() {
        return id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCaller() {
        return caller;
    }

    public Date getDateTime() {
        return new Date(dateTimeSeconds * 1000);
    }
}
