package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75402, of the 7540X family.
 */
public class UCFDevice75402 extends UCFDevice7540X {

    public UCFDevice75402() {
        super(EDeviceType.CFW_75402);
    }
}
