/*
 * Binds the 1060 model to its device type; all behaviour is inherited from UCFDevice unchanged.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1060.
 */
public class UCFDevice1060 extends UCFDevice {

    public UCFDevice1060() {
        super(EDeviceType.CFW_1060);
    }
}
