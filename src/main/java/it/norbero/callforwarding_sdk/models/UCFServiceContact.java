/*
 * Immutable value for one contact of a service: five strings set once in the constructor and read
 * through getters. UCFServiceManager groups these contacts by service, filters them by call type
 * and finds a service's device from a contact id.
 */
package it.norbero.callforwarding_sdk.models;

/**
 * A contact that a device offers for a service. callType is one of "calling_station", "intercom",
 * "emergency_call", "emergency_auto_insertion".
 */
public class UCFServiceContact {
    private final String id;
    private final String name;
    private final String serviceId;
    /**
     * Compared as exact, case-sensitive text by UCFServiceManager; for example "calling_station"
     * marks the owning service for auto insertion.
     */
    private final String callType;
    private final String topologicalCode;

    public UCFServiceContact(String id, String name, String serviceId, String callType, String topologicalCode) {
        this.id = id;
        this.name = name;
        this.serviceId = serviceId;
        this.callType = callType;
        this.topologicalCode = topologicalCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCallType() {
        return callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }
}
