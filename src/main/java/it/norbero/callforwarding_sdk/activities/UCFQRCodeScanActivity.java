package it.norbero.callforwarding_sdk.activities;

/**
 * Base of the service sharing screens, whose sharing is done through QR codes. It adds nothing to
 * UCFGenericActivity that these screens use.
 */
public class UCFQRCodeScanActivity extends UCFGenericActivity {
}
