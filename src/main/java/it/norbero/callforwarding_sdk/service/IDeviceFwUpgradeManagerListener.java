package it.norbero.callforwarding_sdk.service;

/**
 * Told by UCFDeviceFwUpgradeManager, on the main thread, when the upgrade or the device firmware
 * status changes.
 */
public interface IDeviceFwUpgradeManagerListener {

    default void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {}

    default void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status) {}
}
