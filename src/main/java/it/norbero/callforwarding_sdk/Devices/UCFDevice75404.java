package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75404, of the 7540X family.
 */
public class UCFDevice75404 extends UCFDevice7540X {

    public UCFDevice75404() {
        super(EDeviceType.CFW_75404);
    }
}
