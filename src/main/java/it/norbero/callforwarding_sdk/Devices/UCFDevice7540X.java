package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * The 7540X family (75401 to 75406 and 1720/1).
 */
public class UCFDevice7540X extends UCFDevice {

    /**
     * Used when the device is restored from its JSON form.
     */
    public UCFDevice7540X() {
        this(EDeviceType.CFW_7540X);
    }

    public UCFDevice7540X(EDeviceType deviceType) {
        super(deviceType);
    }
}
