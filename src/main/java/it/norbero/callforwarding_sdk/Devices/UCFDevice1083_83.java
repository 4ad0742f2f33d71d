package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1083/83, whose status the cloud keeps.
 */
public class UCFDevice1083_83 extends UCFDevice {

    public UCFDevice1083_83() {
        super(EDeviceType.CFW_1083_83);
    }

    /**
     * The cloud keeps this device's status (EDeviceType.deviceStatusOnCloud).
     */
    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.NORBERO_CLOUD;
    }
}
