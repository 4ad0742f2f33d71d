package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75401, of the 7540X family.
 */
public class UCFDevice75401 extends UCFDevice7540X {

    public UCFDevice75401() {
        super(EDeviceType.CFW_75401);
    }
}
