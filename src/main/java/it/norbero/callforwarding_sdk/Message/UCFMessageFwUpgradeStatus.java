package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

/**
 * The device's firmware status during an upgrade (a DeviceFwStatus name) and its progress (0-100).
 */
public class UCFMessageFwUpgradeStatus extends UCFMessageBase {

    public static final String TYPE = "fw_upgrade_status";

    @SerializedName("status")
    private String status;
    @SerializedName("progress")
    private double progress;

    public UCFMessageFwUpgradeStatus() {
        super(TYPE);
    }

    /** NONE for a status the SDK does not know. */
    public UCFDeviceFwUpgradeManager.DeviceFwStatus getStatus() {
        for (UCFDeviceFwUpgradeManager.DeviceFwStatus s : UCFDeviceFwUpgradeManager.DeviceFwStatus.values()) {
            if (s.name().equals(status)) {
                return s;
            }
        }
        return UCFDeviceFwUpgradeManager.DeviceFwStatus.NONE;
    }

    public double getProgress() {
        return progress;
    }
}
