package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75406, of the 7540X family.
 */
public class UCFDevice75406 extends UCFDevice7540X {

    public UCFDevice75406() {
        super(EDeviceType.CFW_75406);
    }
}
