package it.norbero.callforwarding_sdk.service;

/**
 * Device status kept by the cloud. The constant name is the text exchanged with the cloud.
 */
public enum EDeviceStatus {
    UNKNOWN,
    FACTORY,
    MAINTENANCE,
    WORKING;

    /**
     * Null or unknown text gives UNKNOWN.
     */
    public static EDeviceStatus fromString(String text) {
        for (EDeviceStatus s : values()) {
            if (s.name().equalsIgnoreCase(text)) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
