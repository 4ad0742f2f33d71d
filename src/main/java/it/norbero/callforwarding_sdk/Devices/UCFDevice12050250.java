package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 12050250, of the 1760 family.
 */
public class UCFDevice12050250 extends UCFDevice1760_1X {

    public UCFDevice12050250() {
        super(EDeviceType.CFW_12050250);
    }
}
