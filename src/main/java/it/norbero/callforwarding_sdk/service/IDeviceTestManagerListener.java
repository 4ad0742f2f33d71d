package it.norbero.callforwarding_sdk.service;

/**
 * Told by UCFDeviceTestManager when the installer test status changes.
 */
public interface IDeviceTestManagerListener {

    void onTestStatusChanged(UCFDeviceTestManager.Status status);
}
