/*
 * Binds the XXXX/58 model to its device type; all behaviour is inherited from UCFDevice unchanged.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type XXXX/58.
 */
public class UCFDeviceXXXX_58 extends UCFDevice {

    public UCFDeviceXXXX_58() {
        super(EDeviceType.CFW_XXXX_58);
    }
}
