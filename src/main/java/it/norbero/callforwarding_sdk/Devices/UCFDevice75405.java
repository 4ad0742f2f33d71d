package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 75405, of the 7540X family.
 */
public class UCFDevice75405 extends UCFDevice7540X {

    public UCFDevice75405() {
        super(EDeviceType.CFW_75405);
    }
}
