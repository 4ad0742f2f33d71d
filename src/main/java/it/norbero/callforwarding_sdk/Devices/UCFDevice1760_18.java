package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1760/18, of the 1760 family.
 */
public class UCFDevice1760_18 extends UCFDevice1760_1X {

    public UCFDevice1760_18() {
        super(EDeviceType.CFW_1760_18);
    }
}
