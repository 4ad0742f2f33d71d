/*
 * Starts as a 1760/31; scanning a QR code in UCFDevice1760_3X can still switch the type to /32 or
 * /33.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1760/31.
 */
public class UCFDevice1760_31 extends UCFDevice1760_3X {

    public UCFDevice1760_31() {
        super(EDeviceType.CFW_1760_31);
    }
}
