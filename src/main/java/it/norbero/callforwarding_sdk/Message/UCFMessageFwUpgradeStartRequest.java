package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * Starts the firmware upgrade of the device of a service. The device answers with a run of
 * UCFMessageFwUpgradeStatus messages.
 */
public class UCFMessageFwUpgradeStartRequest extends UCFMessageBase {

    public static final String TYPE = "fw_upgrade_start_req";

    public UCFMessageFwUpgradeStartRequest(UCFService service, String fromFullUsername, UCFMessageBaseListener listener) {
        super(TYPE, service, fromFullUsername, listener);
    }
}
