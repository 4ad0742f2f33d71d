package it.norbero.callforwarding_sdk.Message;

import com.google.gson.annotations.SerializedName;

/**
 * The device's answer to UCFMessageLeaveMaintenanceModeRequest: result "success" or an error text.
 */
public class UCFMessageLeaveMaintenanceModeResponse extends UCFMessageBase {

    public static final String TYPE = "leave_maintenance_mode_resp";

    @SerializedName("result")
    private String result;

    public UCFMessageLeaveMaintenanceModeResponse() {
        super(TYPE);
    }

    public boolean isResultSuccess() {
        return "success".equals(result);
    }
}
