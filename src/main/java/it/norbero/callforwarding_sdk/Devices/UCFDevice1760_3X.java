package it.norbero.callforwarding_sdk.Devices;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * The 1760/31, /32 and /33 devices: the 1760 family behaviour, with their own QR code types.
 */
public class UCFDevice1760_3X extends UCFDevice1760_1X {

    public UCFDevice1760_3X(EDeviceType deviceType) {
        super(deviceType);
    }

    /**
     * Accepts the 1760/31, /32 and /33 codes, and takes the type read from the code; any other type
     * is rejected and device_type stays unchanged.
     */
    @Override
    public UCFDeviceRetValue setScannedQRCode(String content) {
        EDeviceType previousDeviceType = device_type;
        UCFDeviceRetValue retValue = super.setScannedQRCode(content);
        EDeviceType newDeviceType = qrCode.getDeviceType();
        switch (newDeviceType) {
            case CFW_1760_31:
            case CFW_1760_32:
            case CFW_1760_33:
                device_type = newDeviceType;
                retValue = UCFDeviceRetValue.NO_ERROR;
                break;

            default:
                device_type = previousDeviceType;
                retValue = UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE;
                break;
        }
        return retValue;
    }
}
