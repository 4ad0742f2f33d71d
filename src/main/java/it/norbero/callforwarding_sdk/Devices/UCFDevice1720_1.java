package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1720/1, of the 7540X family.
 */
public class UCFDevice1720_1 extends UCFDevice7540X {

    public UCFDevice1720_1() {
        super(EDeviceType.CFW_1720_1);
    }
}
