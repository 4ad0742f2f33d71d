package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

/**
 * Interface used to notify action completeness.
 * This interface should be used with the device instance to perform actions related to the managed device.
 * Example
 * <pre>
 * UCFDevice actuator = ...;
 * actuator.activateService(activity, true, new ICloudDeviceActionListener() {
 *     public void onActionRequested (Bundle data) {
 *          appData.setWaitingForActionCompletion(data,  actuator.getServiceName());
 *    }
 *    public void onActionComplete (int result) {
 *          ...
 *    }
 *    public void onActionFailed (int result) {
 *          ...
 *    }
 * });
 * </pre>
 */
public interface ICloudDeviceActionListener {

    /**
     * Method invoked when the remote operation start.
     * @param data It contains some data about the action
     */
    default void onActionRequested(Bundle data) {}

    /**
     * Method invoked when cloud action is successfully terminated.
     * @param adHocResultCode result code independent from the specific action
     */
    void onActionComplete(int adHocResultCode);

    /**
     * Method invoked when cloud action is failed.
     * @param errorCodeOrAdHocResult specific action error result code or result code independent from specific action
     */

    void onActionFailed(int errorCodeOrAdHocResult);

    /**
     * Occurs when role is not Owner.
     */
    default void onStatusPermissionDenied() {}

    /**
     * Occurs when action will set relationship role.
     */
    default void onRelationshipPermissionDenied() {}

}
