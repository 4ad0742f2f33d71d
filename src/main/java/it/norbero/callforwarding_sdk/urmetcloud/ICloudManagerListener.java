package it.norbero.callforwarding_sdk.urmetcloud;

import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.service.EChannelRelationship;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;

import java.util.List;

/**
 * Results of UCFCloudManager, delivered on the main thread. Every method is empty by default, so a
 * caller overrides only the result it asked for. Codes: 0 success, 22 not found, 35 channel
 * already configured (a success for channel info), 1014 QR code not valid, 401 not logged in,
 * negative values for network or answer failures.
 */
public interface ICloudManagerListener {

    default void onLoginResult(int retCode) {}

    default void onCompleteRegistrationResult(int retCode) {}

    default void onLogoutResult(int retCode) {}

    default void onGetServicesResult(int retCode) {}

    default void onGetChannelFlagsResult(int retCode, String error, int channelNumber, int flags) {}

    default void onSetChannelFlagsResult(int status, String result, int channel, int flags) {}

    default void onActivateServiceResult(int retCode) {}

    default void onCreateAndActivateServiceResult(int retCode) {}

    default void onGetServiceSharingTokenResult(int retCode, String token) {}

    default void onGetDeviceStatusResult(int retCode, EDeviceStatus deviceStatus, String deviceName, boolean onboarded) {}

    default void onSetDeviceStatusResult(int retCode) {}

    default void onGetChannelInfoResult(int retCode, boolean masterSharing, EChannelRelationship channelRelationship, boolean configured) {}

    default void onCreate2VoiceSipAccountsResult(int retCode) {}

    default void onGet2VoiceSipAccountsResult(int retCode, String json) {}

    default void onSetChannelInfoResult(int retCode) {}

    default void onSetMasterSharingResult(int retCode) {}

    default void onSetDeviceInstallationNameResult(int retCode) {}

    default void onReplaceDeviceResult(int retCode) {}

    default void onSetServiceNameResult(int retCode) {}

    default void onRemovePersonalServiceResult(int retCode) {}

    default void onGetServiceSharingUsersResult(int retCode, List<UCFCloudUser> users) {}

    default void onRemoveServiceSharingResult(int retCode) {}
}
