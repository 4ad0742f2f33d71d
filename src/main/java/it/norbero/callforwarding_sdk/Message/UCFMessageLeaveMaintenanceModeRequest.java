package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * Asks the device of the maintenance service to leave maintenance mode.
 */
public class UCFMessageLeaveMaintenanceModeRequest extends UCFMessageBase {

    public static final String TYPE = "leave_maintenance_mode_req";

    public UCFMessageLeaveMaintenanceModeRequest(UCFService service, String fromFullUsername, UCFMessageBaseListener listener) {
        super(TYPE, service, fromFullUsername, listener);
    }
}
