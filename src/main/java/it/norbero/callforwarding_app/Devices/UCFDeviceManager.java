/*
 * Turns scanned QR code JSON into device objects, picks the localized setup-step text for a device
 * by its type or class, and drives the chain of steps that closes a post-installation test.
 * manageTestCompleteAction stores the device and listener in fields that every later callback
 * reads. It shows the shared progress dialog and asks the device to leave maintenance mode. For
 * UCFDevice1760_1X it then goes on to updateChannelFlags, which may push the low-power flag to the
 * cloud and then either activate the service or fetch SIP accounts and a sharing token. The steps
 * that end the chain dismiss the progress dialog and report 0 or a failure code to the listener.
 */
package it.norbero.callforwarding_app.Devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice12050250;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1720_1;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1723_98;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_18;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_19;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1XXX_58A;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75401;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75402;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75403;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75404;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75405;
import it.norbero.callforwarding_sdk.Devices.UCFDevice75406;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeResponse;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.linphone.core.LinphoneChatMessage;

public class UCFDeviceManager {

    /**
     * Keys are exact classes, so isDeviceEnabled only returns true for the sixteen classes put
     * here. UCFDeviceXXXX_58, UCFDevice12050250, and any subclass not listed by itself are not
     * keys.
     */
    static Map<Class<?>, DeviceProperty> deviceEnabledMap = new HashMap<Class<?>, DeviceProperty>()
    {{
        put(UCFDevice1XXX_58A.class, new DeviceProperty(true));
        put(UCFDevice7540X.class, new DeviceProperty(true));
        put(UCFDevice75401.class, new DeviceProperty(true));
        put(UCFDevice75402.class, new DeviceProperty(true));
        put(UCFDevice75403.class, new DeviceProperty(true));
        put(UCFDevice75404.class, new DeviceProperty(true));
        put(UCFDevice75405.class, new DeviceProperty(true));
        put(UCFDevice75406.class, new DeviceProperty(true));
        put(UCFDevice1720_1.class, new DeviceProperty(true));
        put(UCFDevice1723_98.class, new DeviceProperty(true));
        put(UCFDevice1760_1X.class, new DeviceProperty(true));
        put(UCFDevice1760_15.class, new DeviceProperty(true));
        put(UCFDevice1760_16.class, new DeviceProperty(true));
        put(UCFDevice1760_18.class, new DeviceProperty(true));
        put(UCFDevice1760_19.class, new DeviceProperty(true));
        put(UCFDevice1760_3X.class, new DeviceProperty(true));
    }};

    /**
     * Replaced on each manageTestCompleteAction call, and later asynchronous steps read this field
     * rather than the device they started with. A second call before the first chain ends changes
     * which device those steps act on.
     */
    protected UCFDevice currentDevice = new UCFDevice();
    /**
     * Stored so the asynchronous steps, which finish after manageTestCompleteAction returns, can
     * report the final result code.
     */
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;


    /**
     * Returns null for an invalid QR code, for an UNDEFINED device type, or when the type-based
     * conversion yields no device. Otherwise the raw JSON is kept on the device, and
     * getDeviceChannelSipAccounts later sends it to the cloud through getScannedQRCode.
     */
    public static UCFDevice convertToDevice(String qrCodeJson) {
        // A null input is logged as the text "null" instead of being passed to the logger.
        Log.d("[UCFDeviceManager] Create UCFDevice from json: ", (qrCodeJson != null ? qrCodeJson : "null"));
        UCFQRCode qrCode = new UCFQRCode(qrCodeJson);
        if (qrCode.isValid()) {
            if (qrCode.getDeviceType() != EDeviceType.UNDEFINED) {
                UCFDevice device = convertToDevice(qrCode.getDeviceType());
                if (device != null) {
                    device.setScannedQRCode(qrCodeJson);
                }
                return device;
            }
        } else {
            Log.w("[UCFDeviceManager] Create UCFDevice from json: Invalid QR code!");
        }
        return null;
    }

    /**
     * Delegates to UCFDevice, which maps a device type to its concrete device class.
     */
    public static UCFDevice convertToDevice(EDeviceType deviceType) {
        return UCFDevice.convertToDevice(deviceType);
    }

    /**
     * A null device yields an empty string. CFW_1083_83 gets a message with installation name and
     * UID, followed by a space and the share link. Every other type gets a message whose first
     * argument is the type name, with no link.
     */
    public static String getShareDeviceInstallationInfoMessage(Context context, UCFDevice device) {
        String ret = "";
        if (device != null) {
            if (device.getDeviceType() == EDeviceType.CFW_1083_83) {
                ret = String.format(context.getString(R.string.settings_post_installation_test_share_message), device.getDeviceInstallationName(), device.getDeviceUID());
                ret += " " + context.getString(R.string.settings_post_installation_test_share_link);
            } else {
                ret = String.format(context.getString(R.string.settings_post_installation_test_share_message_no_download_app), device.getDeviceType().toString(), device.getDeviceInstallationName(), device.getDeviceUID());
            }
        }
        return ret;
    }
    /**
     * Only CFW_1723_98 gets its own step-2 text; every other non-null device shares the generic
     * one.
     */
    public static String getQrCodePageMessage(Context context, UCFDevice device) {
        String ret = "";
        if (device != null) {
            if (device.getDeviceType() == EDeviceType.CFW_1723_98) {
                ret = context.getString(R.string.cf_content_step2_1723b98);
            } else {
                ret = context.getString(R.string.cf_content_step2);
            }
        }
        return ret;
    }

    /**
     * The instanceof test also matches subclasses of UCFDevice7540X, so they get the 7540X step-4
     * text as well.
     */
    public static String getCheckDeviceConfigurationStatusMessage(Context context, UCFDevice device) {
        String ret = "";
        if (device != null) {
            if (!(device instanceof UCFDevice7540X)) {
                ret = context.getString(R.string.cf_content_step4);
            } else {
                ret = context.getString(R.string.cf_content_step4_cfw_7540X_1720b1);
            }
        }
        return ret;
    }

    /**
     * CFW_1760_31 is tested first by exact type, before the class checks below. So its text wins
     * even if that device's class would also match a later branch.
     */
    public static String getConnectToDeviceHotspotMessage(Context context, UCFDevice device) {
        String ret = "";
        if (device != null) {
            if (device.getDeviceType() == EDeviceType.CFW_1760_31) {
                // A null MAC becomes an empty array, so it falls through to the placeholder.
                String[] macSplit = device.getMacAddress() != null ? device.getMacAddress().split(":") : new String[0];
                // Only a colon-separated MAC with six parts is used. For example,
                // "AA:BB:CC:DD:EE:FF" splits into six parts and passes "DDEEFF". A dashed or short
                // MAC passes "XXXXXX" instead.
                if (macSplit.length == 6) {
                    ret = String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), macSplit[3] + macSplit[4] + macSplit[5]);
                } else {
                    ret = String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), "XXXXXX");
                }
            } else if (device instanceof UCFDevice7540X) {
                ret = String.format(context.getString(R.string.cf_content_step5_cfw_7540X_1720b1),UCFUtils.getLastFourMacDigits(device.getMacAddress()));
            } else if (device instanceof UCFDeviceXXXX_58) {
                ret += context.getString(R.string.cf_content_step5_cfw);
            } else if (device instanceof UCFDevice12050250) {
                ret = context.getString(R.string.cf_content_step5_cfw_12050250);
            } else {
                ret += context.getString(R.string.cf_content_step5_cfw);
            }
        }
        return ret;
    }


    /**
     * Branch order decides the text, because a device is matched against UCFDevice7540X first,
     * then the 1760 families, then UCFDevice1723_98.
     */
    public static String getStoreConfigurationMessage(Context context, UCFDevice device) {
        String ret = "";
        if (device != null) {
            if (device instanceof UCFDevice7540X) {
                ret = context.getString(R.string.cf_content_step13_7540X_1720b1);
            } else if (device instanceof UCFDevice1760_1X || device instanceof UCFDevice1760_3X) {
                ret = context.getString(R.string.cf_content_step13_1760_16);
            } else if (device instanceof UCFDevice1723_98) {
                ret = context.getString(R.string.cf_content_step13_1723b98);
            } else {
                ret = context.getString(R.string.cf_content_step13);
            }
        }
        return ret;
    }


    public void manageTestCompleteAction(final Activity ctx, final UCFDevice device, ICloudDeviceActionListener actionListener){
        // The fields are set before the validity check, so the failure path and all later
        // callbacks see this call's device and listener.
        this.currentDevice = device;
        this.cloudDeviceActionListener = actionListener;
        // For a null or invalid device the dialog is dismissed without having been shown here, and
        // the listener receives failure code 1.
        if (device != null && device.isValid()) {
            UCFProgressDialog.getInstance().show(ctx);

            currentDevice.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
                @Override
                public void onReceivedResponse(UCFMessageBase message, String from, String to, String jsonResponse, Date date) {
                    // The reply JSON is parsed and treated as a leave-maintenance response. A null
                    // result or an unsuccessful one goes to the same failure path as a timeout.
                    UCFMessageLeaveMaintenanceModeResponse response = (UCFMessageLeaveMaintenanceModeResponse) UCFMessageBase.fromJson(jsonResponse);
                    if (response != null && response.isResultSuccess()) {
                        // Only UCFDevice1760_1X and its subclasses keep the dialog open and
                        // continue to the channel-flag sync. Every other device finishes here with
                        // code 0.
                        if (device instanceof UCFDevice1760_1X) {
                            updateChannelFlags(ctx);
                        } else {
                            UCFProgressDialog.getInstance().dismiss();
                            if (cloudDeviceActionListener != null)
                                cloudDeviceActionListener.onActionComplete(0);
                        }
                    } else {
                        onLeaveMaintenanceFailed(ctx);
                    }
                }

                @Override
                public void onResult(UCFMessageBase message, ResultType result, Bundle bundle) {
                    // TIMEOUT counts as a failed leave. UNMANAGED is reported as success 0, and
                    // ERROR as failure 1. Any other result type does nothing in this callback.
                    if (result == ResultType.TIMEOUT) {
                        onLeaveMaintenanceFailed(ctx);
                    } else if (result == ResultType.UNMANAGED) {
                        UCFProgressDialog.getInstance().dismiss();
                        if (cloudDeviceActionListener != null)
                            cloudDeviceActionListener.onActionComplete(0);
                    } else if (result == ResultType.ERROR) {
                        UCFProgressDialog.getInstance().dismiss();
                        if (cloudDeviceActionListener != null)
                            cloudDeviceActionListener.onActionFailed(1);
                    }
                }

                @Override
                public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {
                }
            });
        } else {
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null)
                cloudDeviceActionListener.onActionFailed(1);
        }
    }

    /**
     * Clearing both association choices means that when OK leads into updateChannelFlags, neither
     * service activation nor the SIP-account step runs. The chain then ends with code 0 once the
     * flags are handled.
     */
    protected void onLeaveMaintenanceFailed(Activity ctx){
        if (currentDevice.isPostConfigurationAssociationEnabled()) {
            currentDevice.setPostConfigurationOwnAssociationSelected(false);
            currentDevice.setPostConfigurationOtherAssociationSelected(false);
        }
        // The dialog and alert work is posted to the UI thread of ctx, because this method is
        // reached from message callbacks.
        ctx.runOnUiThread(() -> {
            UCFProgressDialog.getInstance().dismiss();
            String message = ctx.getString(R.string.settings_post_installation_cannot_contact_remote_device);
            // The retry hint is added only when association is enabled, matching the choices
            // cleared above.
            if (currentDevice.isPostConfigurationAssociationEnabled()) {
                message += " " + ctx.getString(R.string.settings_post_installation_retry_associate);
            }
            // The alert cannot be cancelled, so the only way out is OK. That button continues into
            // updateChannelFlags even though leaving maintenance mode failed.
            new AlertDialog.Builder(ctx)
                    .setMessage(message)
                    .setCancelable(false)
                    .setTitle(R.string.warning)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> updateChannelFlags(ctx)).create().show();
        });
    }

    protected void updateChannelFlags(Activity ctx) {
        // The channel-flag step needs the QR code, its device UID and its channel number. If any
        // is null, the progress dialog closes and the step reports failure code 1 without
        // contacting the cloud.
        if (currentDevice.getUCFQRCode()==null || currentDevice.getUCFQRCode().getDeviceUID()==null || currentDevice.getUCFQRCode().getChannelNumber()==null) {
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null)
                cloudDeviceActionListener.onActionFailed(1);
            return;
        }

        // Fetches the channel flags from the cloud into the device, then compares them with the QR
        // code's low-power setting.
        currentDevice.getChannelFlags(ctx, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int resultCode) {
                Log.d("[UCFDeviceManager] Get chanel flag result ", resultCode);
                // Both choices are read once here and used by both branches below, including
                // inside the cloud callback.
                boolean activateServiceAtTheEnd = currentDevice.isPostConfigurationOwnAssociationSelected();
                boolean showAssociationQRCodeAtTheEnd = currentDevice.isPostConfigurationOtherAssociationSelected();
                if (resultCode == 0) {
                    // The service is looked up by device UID with no MAC and with the call-test
                    // channel. It may be null, and then only the device's own flags are updated.
                    UCFService service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(currentDevice.getDeviceUID(), null, currentDevice.getCallTestChannel());
                    // check if low power enabled has changed (flag 1 is the low power mode flag)
                    if (currentDevice.getUCFQRCode().getLowPowerEnabled().booleanValue()!=currentDevice.hasChannelFlag(1)) {
                        // modify local flags according to QR code
                        if (currentDevice.getUCFQRCode().getLowPowerEnabled()) {
                            // Example: the QR code says low power is on but flag 1 is absent, so
                            // flag 1 is added. The full flag set is then sent to the cloud, not
                            // just flag 1.
                            currentDevice.addChannelFlag(1);
                        } else {
                            currentDevice.removeChannelFlag(1);
                        }

                        // send update to cloud
                        UCFCloudManager.getInstance(ctx).setChannelFlags(currentDevice.getDeviceUID(), currentDevice.getChannel(), currentDevice.getChannelFlags(), new ICloudManagerListener() {
                            @Override
                            public void onSetChannelFlagsResult(int status, String result, int channel, int flags) {
                                // update service info with the flags returned by the cloud
                                if (service != null)
                                    service.setChannelFlags(flags);
                                // Service activation takes priority over showing the association
                                // QR code. If neither was chosen, the chain ends here with code 0.
                                if (activateServiceAtTheEnd) {
                                    activateService(ctx);
                                } else if (showAssociationQRCodeAtTheEnd) {
                                    getDeviceChannelSipAccounts(ctx);
                                } else {
                                    UCFProgressDialog.getInstance().dismiss();
                                    cloudDeviceActionListener.onActionComplete(0);
                                }
                            }
                        });
                    } else {
                        // When the flags already match, nothing is written to the cloud and the
                        // local flags are copied onto the service.
                        if (service != null)
                            service.setChannelFlags(currentDevice.getChannelFlags());
                        if (activateServiceAtTheEnd) {
                            activateService(ctx);
                        } else if (showAssociationQRCodeAtTheEnd) {
                            getDeviceChannelSipAccounts(ctx);
                        } else {
                            UCFProgressDialog.getInstance().dismiss();
                            cloudDeviceActionListener.onActionComplete(0);
                        }
                    }
                } else {
                    // A nonzero code delivered through onActionComplete is still passed on to the
                    // listener as a failure, with the same code.
                    UCFProgressDialog.getInstance().dismiss();
                    cloudDeviceActionListener.onActionFailed(resultCode);
                }
            }

            @Override
            public void onActionFailed(int resultCode) {
                UCFProgressDialog.getInstance().dismiss();
                cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });
    }

    protected void activateService(Activity ctx) {
        Log.d("[UCFDeviceManager] Activating service...");
        // The device's own result code is only logged. On completion the listener always receives
        // 0.
        currentDevice.activateService(ctx, false, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int resultCode) {
                Log.d("[UCFDeviceManager] Activate service result ", resultCode);
                UCFProgressDialog.getInstance().dismiss();
                if (cloudDeviceActionListener != null)
                    cloudDeviceActionListener.onActionComplete(0);
            }

            @Override
            public void onActionFailed(int resultCode) {
                UCFProgressDialog.getInstance().dismiss();
                if (cloudDeviceActionListener != null)
                    cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });
    }

    protected void getDeviceChannelSipAccounts(Activity ctx) {
        Log.d("[UCFDeviceManager] Getting channel SIP accounts...");
        // Sends the device type, channel, and raw scanned QR JSON. A nonzero result ends the chain
        // with failure code 1.
        UCFCloudManager.getInstance(ctx).getSipAccounts(currentDevice.getDeviceType(), currentDevice.getChannel(), currentDevice.getScannedQRCode(), new ICloudManagerListener() {
            @Override
            public void onGet2VoiceSipAccountsResult(int resultCode, String result) {
                Log.d("[UCFDeviceManager] Get device " + currentDevice.getDeviceType() + " account result ", resultCode);
                if (resultCode == 0) {
                    // The login field from the JSON result is the account used to request the
                    // sharing token.
                    final String login = (String) WebCloudClient.createJSONObject(result).get("login");
                    getDeviceChannelSharingToken(ctx, login);
                } else {
                    UCFProgressDialog.getInstance().dismiss();
                    if (cloudDeviceActionListener != null)
                        cloudDeviceActionListener.onActionFailed(1);
                }
            }
        });
    }

    /**
     * Final step of the association path. It reports 0 on completion whatever code the device
     * returns.
     */
    private void getDeviceChannelSharingToken(Activity ctx, String login) {
        Log.d("[UCFDeviceManager] Getting channel sharing token...");
        // A null login ends the chain with failure code 1 without contacting the device.
        if (login == null) {
            Log.e("[UCFDeviceManager] Unable to request sharing token: service is null!");
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null)
                cloudDeviceActionListener.onActionFailed(1);
            return;
        }
        currentDevice.getChannelSharingToken(ctx, login, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int resultCode) {
                Log.d("[UCFDeviceManager] Get channel sharing token result ", resultCode);
                UCFProgressDialog.getInstance().dismiss();
                if (cloudDeviceActionListener != null)
                    cloudDeviceActionListener.onActionComplete(0);
            }

            @Override
            public void onActionFailed(int resultCode) {
                UCFProgressDialog.getInstance().dismiss();
                if (cloudDeviceActionListener != null)
                    cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });
    }

    /**
     * containsKey is checked first, and every value put in the map is non-null, so requireNonNull
     * does not throw here. For example, UCFDevice75403.class gives true and
     * UCFDevice12050250.class gives false.
     */
    public static boolean isDeviceEnabled(final Class<?> clazz) {
        return deviceEnabledMap.containsKey(clazz) && Objects.requireNonNull(deviceEnabledMap.get(clazz)).enabled;
    }

    /**
     * Holds one flag per device class. Every current entry is true, so whether a class is a key
     * alone decides isDeviceEnabled.
     */
    static class DeviceProperty {
        DeviceProperty(boolean enabled) {
            this.enabled = enabled;
        }

        boolean enabled;
    }
}
