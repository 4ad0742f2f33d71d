/*
 * Binds the 1XXX/58A model to its device type; all behaviour is inherited from UCFDevice
 * unchanged.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1XXX/58A.
 */
public class UCFDevice1XXX_58A extends UCFDevice {

    public UCFDevice1XXX_58A() {
        super(EDeviceType.CFW_1XXX_58A);
    }
}
