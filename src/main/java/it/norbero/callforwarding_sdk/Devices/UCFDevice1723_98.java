/*
 * Binds the 1723/98 model to its device type; all behaviour is inherited from UCFDevice unchanged.
 */
package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device of type 1723/98.
 */
public class UCFDevice1723_98 extends UCFDevice {

    public UCFDevice1723_98() {
        super(EDeviceType.CFW_1723_98);
    }
}
