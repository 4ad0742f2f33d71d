package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75403, of the 7540X family.
 */
public class UCFDevice75403 extends UCFDevice7540X {

    public UCFDevice75403() {
        super(EDeviceType.CFW_75403);
    }
}
