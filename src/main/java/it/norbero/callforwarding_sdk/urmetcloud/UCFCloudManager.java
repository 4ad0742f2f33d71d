/*
 * Wraps the cloud's JSON API for the app. Each public method builds a request with request(),
 * posts it through call(), and handles the answer on the main thread, where it updates shared
 * state and then, when a listener is given, calls the one matching listener method. The session
 * token lives in WebCloudClient: login sets it, logoutAndSetExit clears it, and isLoggedIn
 * additionally needs an empty list of pending GDPR statements. The user, that list and the app's
 * SIP credentials are volatile fields written only by the handlers of login, completeRegistration
 * and logoutAndSetExit. getServices feeds UCFServiceManager and create2VoiceSipAccounts feeds
 * UCFDeviceTestManager; the other operations only pass results through.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EChannelRelationship;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The app's side of the cloud: account, services, sharing, device status and channel
 * configuration. Each operation goes over WebCloudClient; its result is applied and delivered to the
 * listener on the main thread. A failure is a non-zero code, never a throw.
 */
public class UCFCloudManager {

    /**
     * Channel for the unreachable-devices warning; creating an existing channel again does not
     * change its importance.
     */
    private static final String NOTIFICATION_CHANNEL = "ucf_devices";
    /**
     * Used both as the PendingIntent request code and as the notification id, so each new warning
     * replaces the previous one together with its intent extras.
     */
    private static final int UNREACHABLE_NOTIFICATION_ID = 4711;

    private static UCFCloudManager instance = null;

    private final Context context;
    private final WebCloudClient client = new WebCloudClient();
    private volatile UCFCloudUser currentUser = null;
    /**
     * Starts empty, so before any login answer isLoggedIn depends on the token alone.
     */
    private volatile List<String> notAcceptedGdprStms = new ArrayList<>();
    private volatile UCFSipCredentials appSipCredentials = null;

    /**
     * Runs on the main thread with the cloud code and the answer; handlers read fields through
     * str, num and bool, which accept a null object.
     */
    private interface ResponseHandler {
        void handle(int code, JSONObject response);
    }

    private UCFCloudManager(Context context) {
        // Keeps the application context when one exists, so the singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the context passed on the first call is used; later arguments are ignored.
     */
    public static synchronized UCFCloudManager getInstance(Context context) {
        if (instance == null) instance = new UCFCloudManager(context);
        return instance;
    }

    /**
     * A session exists and no GDPR statement is waiting to be accepted.
     */
    public static boolean isLoggedIn() {
        // Reads the field once without the lock, and returns false instead of creating the manager
        // when getInstance was never called.
        UCFCloudManager manager = instance;
        return manager != null && manager.client.getSessionToken() != null && manager.notAcceptedGdprStms.isEmpty();
    }

    public UCFCloudUser getCurrentUser() {
        return currentUser;
    }

    public List<String> getNotAcceptedGdprStms() {
        // Returns the current list object; login, registration and logout assign a new list
        // instead of clearing this one.
        return notAcceptedGdprStms;
    }

    /**
     * The app's own SIP account, as given at login; null when not logged in.
     */
    public UCFSipCredentials getAppSipCredentials() {
        return appSipCredentials;
    }

    private void call(String path, JSONObject request, ResponseHandler handler) {
        Log.d("[UCFCloudManager] ", path);
        // The client's callback is moved to the main thread before the handler runs, so every
        // handler and listener updates state on that thread.
        client.post(path, request, (code, response) -> UIThreadDispatcher.dispatch(() -> handler.handle(code, response)));
    }

    private static JSONObject request(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        // Arguments are taken as key, value pairs; a trailing key without a value is dropped:
        // request("uid", "u1", "channel") gives {"uid":"u1"}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // EDeviceType values are sent as their toString text; any other value is stored as
            // given.
            json.put(keysAndValues[i], keysAndValues[i + 1] instanceof EDeviceType ? keysAndValues[i + 1].toString() : keysAndValues[i + 1]);
        }
        return json;
    }

    private static String str(JSONObject json, String key) {
        Object value = json != null ? json.get(key) : null;
        return value != null ? value.toString() : null;
    }

    private static int num(JSONObject json, String key) {
        Object value = json != null ? json.get(key) : null;
        // Any Number is narrowed to int; a missing key, a non-number or a null object gives 0, so
        // an explicit 0 cannot be told apart from an absent field.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static boolean bool(JSONObject json, String key) {
        // Only a JSON true gives true; a missing key, null or the text "true" all give false.
        return json != null && Boolean.TRUE.equals(json.get(key));
    }

    private static UCFCloudUser user(JSONObject json) {
        return new UCFCloudUser(str(json, "id"), str(json, "email"), str(json, "name"), str(json, "surname"));
    }

    // Account

    /**
     * Signs in and stores the account; gives the user, the GDPR statements still to accept and the
     * app's SIP credentials.
     */
    public void login(final String email, final String password, final ICloudManagerListener listener) {
        // The old token is cleared before the request, so isLoggedIn is false while login runs and
        // stays false if it fails.
        client.setSessionToken(null);
        call("login", request("email", email, "password", password), (code, r) -> {
            if (code == 0) {
                client.setSessionToken(str(r, "token"));
                currentUser = user((JSONObject) r.get("user"));
                notAcceptedGdprStms = new ArrayList<>();
                // A non-empty list keeps isLoggedIn false until completeRegistration succeeds and
                // empties it.
                for (Object stm : (JSONArray) r.get("pending_gdpr")) notAcceptedGdprStms.add(stm.toString());
                JSONObject sip = (JSONObject) r.get("sip");
                // The app's account uses the configured SIP server, not a server taken from the
                // answer.
                appSipCredentials = new UCFSipCredentials("TYPE_APP", UCFCustoms.getInstance().getSipServer(), str(sip, "username"), str(sip, "password"));
                // The account is stored only on success, after the session state has been set.
                UCFCustoms.getInstance().setCloudAccount(email, password);
            }
            // Called for every code, after the state above, so the listener can already read the
            // user and credentials.
            if (listener != null) listener.onLoginResult(code);
        });
    }

    /**
     * Sets the user's name and surname and accepts the pending GDPR statements.
     */
    public void completeRegistration(String name, String surname, final ICloudManagerListener listener) {
        JSONArray accepted = new JSONArray();
        // The statements pending at call time are sent; the list is emptied only when the cloud
        // answers with success.
        accepted.addAll(notAcceptedGdprStms);
        call("user/complete", request("name", name, "surname", surname, "accepted_gdpr", accepted), (code, r) -> {
            if (code == 0) {
                currentUser = user((JSONObject) r.get("user"));
                notAcceptedGdprStms = new ArrayList<>();
            }
            if (listener != null) listener.onCompleteRegistrationResult(code);
        });
    }

    /**
     * Ends the cloud session and the SIP registration and sets the exit flag; the local session ends
     * whatever the cloud answers.
     */
    public void logoutAndSetExit(final ICloudManagerListener listener) {
        call("logout", request(), (code, r) -> {
            client.setSessionToken(null);
            currentUser = null;
            notAcceptedGdprStms = new ArrayList<>();
            appSipCredentials = null;
            // UCFManager is used only if it already exists, so logout never creates it.
            if (UCFManager.isInstanciated()) UCFManager.getInstance().logout();
            UCFCustoms.setExit(context, true);
            if (listener != null) listener.onLogoutResult(code);
        });
    }

    // Services

    /**
     * Replaces the services of UCFServiceManager with the user's, asks their devices for contacts,
     * alarms and missed calls, and notifies the devices the cloud cannot reach.
     */
    public void getServices(final ICloudManagerListener listener) {
        call("services/list", request(), (code, r) -> {
            if (code == 0) {
                List<UCFService> services = new ArrayList<>();
                LinkedHashSet<String> unreachable = new LinkedHashSet<>();
                for (Object o : (JSONArray) r.get("services")) {
                    JSONObject s = (JSONObject) o;
                    JSONObject sip = (JSONObject) s.get("sip");
                    // A service without a sip object gets null outgoing credentials.
                    UCFSipCredentials out = sip == null ? null
                            : new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), str(sip, "username"), str(sip, "password"));
                    // The channel value fills two constructor arguments, and every service shares
                    // the app's SIP credentials from login.
                    UCFService service = new UCFService(str(s, "id"), str(s, "device_type"), str(s, "name"), serviceType(str(s, "type")),
                            str(s, "device_name"), str(s, "device_mac"), str(s, "device_uid"), num(s, "channel"), num(s, "channel"),
                            appSipCredentials, out, null, bool(s, "shareable"));
                    service.setChannelFlags(num(s, "flags"));
                    services.add(service);
                    // A service counts as unreachable unless the answer has reachable true; it is
                    // named by device name, or by service name when that is empty. The set keeps
                    // first-seen order and drops repeats, so three channels on one device name
                    // give one entry.
                    if (!bool(s, "reachable")) unreachable.add(TextUtils.isEmpty(str(s, "device_name")) ? service.getName() : str(s, "device_name"));
                }
                UCFServiceManager.getInstance().setCloudServices(services);
                UCFMessageManager.getInstance().requestDevicesData();
                // No notification is shown when every device is reachable.
                if (!unreachable.isEmpty()) notifyUnreachableDevices(new ArrayList<>(unreachable));
            }
            // Called for any code; on failure UCFServiceManager keeps its previous services.
            if (listener != null) listener.onGetServicesResult(code);
        });
    }

    private static UCFService.Type serviceType(String text) {
        for (UCFService.Type type : UCFService.Type.values()) {
            if (type.name().equals(text)) return type;
        }
        // Matching is exact and case-sensitive; unknown or null text falls back to SER_1060.
        return UCFService.Type.SER_1060;
    }

    /**
     * A notification that opens the launcher screen (Main) with the "unreachable_devices" list.
     */
    private void notifyUnreachableDevices(ArrayList<String> names) {
        // Nothing is shown when the package has no launch activity or the notification service is
        // unavailable.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null || manager == null) return;
        intent.putStringArrayListExtra("unreachable_devices", names);
        // NEW_TASK allows starting from the application context; SINGLE_TOP hands the list to a
        // launcher activity already on top instead of creating another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UNREACHABLE_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title is looked up by resource name; 0 means the app defines none, and the
        // notification then has no title.
        int titleId = context.getResources().getIdentifier("dg_unreachable_devices_title", "string", context.getPackageName());
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Devices", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentText(TextUtils.join(", ", names))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (titleId != 0) builder.setContentTitle(context.getString(titleId));
        manager.notify(UNREACHABLE_NOTIFICATION_ID, builder.build());
    }

    public void setServiceName(String serviceId, String name, final ICloudManagerListener listener) {
        call("service/name", request("service_id", serviceId, "name", name), (code, r) -> {
            if (listener != null) listener.onSetServiceNameResult(code);
        });
    }

    /**
     * Ends the user's relation with the service: an owner removes it, a sharing user leaves it.
     */
    public void removePersonalService(String deviceUID, String serviceId, final ICloudManagerListener listener) {
        call("service/remove", request("uid", deviceUID, "service_id", serviceId), (code, r) -> {
            if (listener != null) listener.onRemovePersonalServiceResult(code);
        });
    }

    public void activateService(String qrCode, final ICloudManagerListener listener) {
        call("service/activate", request("qr_code", qrCode), (code, r) -> {
            if (listener != null) listener.onActivateServiceResult(code);
        });
    }

    public void createAndActivateService(UCFDevice device, final ICloudManagerListener listener) {
        // The device type goes out as text through request(), and the device's token is sent along
        // with its identifiers.
        call("service/create_and_activate", request("uid", device.getDeviceUID(), "mac", device.getMacAddress(),
                "type", device.getDeviceType(), "channel", device.getChannel(), "name", device.getServiceName(), "token", device.getToken()), (code, r) -> {
            if (listener != null) listener.onCreateAndActivateServiceResult(code);
        });
    }

    /**
     * A token that lets another user join the service, found by its id or by its channel's SIP
     * login.
     */
    public void getServiceSharingToken(String serviceIdOrSipLogin, final ICloudManagerListener listener) {
        call("service/sharing_token", request("service", serviceIdOrSipLogin), (code, r) -> {
            // On failure, or when the answer lacks it, the token is null.
            if (listener != null) listener.onGetServiceSharingTokenResult(code, str(r, "token"));
        });
    }

    public void getServiceSharingUsers(String deviceUID, String serviceId, final ICloudManagerListener listener) {
        call("service/sharing_users", request("uid", deviceUID, "service_id", serviceId), (code, r) -> {
            List<UCFCloudUser> users = new ArrayList<>();
            if (code == 0) {
                // Users are read only on success; otherwise the listener gets an empty list, never
                // null.
                for (Object o : (JSONArray) r.get("users")) users.add(user((JSONObject) o));
            }
            if (listener != null) listener.onGetServiceSharingUsersResult(code, users);
        });
    }

    public void removeServiceSharing(String serviceId, String userId, final ICloudManagerListener listener) {
        call("service/sharing_remove", request("service_id", serviceId, "user_id", userId), (code, r) -> {
            if (listener != null) listener.onRemoveServiceSharingResult(code);
        });
    }

    // Channels

    public void getChannelFlags(String deviceUID, int channel, final ICloudManagerListener listener) {
        call("channel/flags", request("uid", deviceUID, "channel", channel), (code, r) -> {
            // The channel is echoed from the call, not from the answer; missing flags read as 0.
            if (listener != null) listener.onGetChannelFlagsResult(code, str(r, "error"), channel, num(r, "flags"));
        });
    }

    public void setChannelFlags(String deviceUID, int channel, int flags, final ICloudManagerListener listener) {
        call("channel/flags_set", request("uid", deviceUID, "channel", channel, "flags", flags), (code, r) -> {
            // On success the listener gets the flags the cloud returns; on failure it gets the
            // flags it asked to set.
            if (listener != null) listener.onSetChannelFlagsResult(code, str(r, "error"), channel, code == 0 ? num(r, "flags") : flags);
        });
    }

    public void getChannelInfoByQRCode(EDeviceType deviceType, String qrCode, final ICloudManagerListener listener) {
        call("channel/info_by_qr", request("type", deviceType, "qr_code", qrCode), (code, r) -> {
            // On a failed answer without fields, both booleans are false.
            if (listener != null) listener.onGetChannelInfoResult(code, bool(r, "master_sharing"),
                    EChannelRelationship.fromString(str(r, "relationship")), bool(r, "configured"));
        });
    }

    public void setChannelInfo(String serviceId, String name, String description, final ICloudManagerListener listener) {
        call("channel/info_set", request("service_id", serviceId, "name", name, "description", description), (code, r) -> {
            if (listener != null) listener.onSetChannelInfoResult(code);
        });
    }

    /**
     * Makes the user master of the channel's service, named as given.
     */
    public void setMasterSharing(String deviceUID, int channel, String name, final ICloudManagerListener listener) {
        call("channel/master_sharing", request("uid", deviceUID, "channel", channel, "name", name), (code, r) -> {
            if (listener != null) listener.onSetMasterSharingResult(code);
        });
    }

    /**
     * The cloud creates the SIP accounts of the device's channel; the device, its UID, MAC, type and
     * the accounts go into UCFDeviceTestManager's installer data.
     */
    public void create2VoiceSipAccounts(final UCFDevice device, final ICloudManagerListener listener) {
        call("channel/sip_accounts_create", request("uid", device.getDeviceUID(), "mac", device.getMacAddress(),
                "type", device.getDeviceType(), "channel", device.getChannel(), "qr_code", device.getScannedQRCode()), (code, r) -> {
            if (code == 0) {
                // A fresh object is handed to UCFDeviceTestManager, so fields not set here start
                // from UCFDeviceInstallerData's defaults.
                UCFDeviceInstallerData data = new UCFDeviceInstallerData();
                data.setDevice(device);
                data.setDeviceUID(device.getDeviceUID());
                data.setDeviceMacAddress(device.getMacAddress());
                // The accounts array is stored as JSON text and is not parsed here.
                data.setSipAccountsJson(((JSONArray) r.get("accounts")).toJSONString());
                UCFDeviceTestManager.getInstance().setDeviceInstallerData(data);
            }
            if (listener != null) listener.onCreate2VoiceSipAccountsResult(code);
        });
    }

    /**
     * The SIP account of a channel as JSON (login, password, channel_number, enabled).
     */
    public void getSipAccounts(EDeviceType deviceType, int channel, String qrCode, final ICloudManagerListener listener) {
        call("channel/sip_account", request("type", deviceType, "channel", channel, "qr_code", qrCode), (code, r) -> {
            // Only the account object is passed on, as JSON text; on failure the text is null.
            if (listener != null) listener.onGet2VoiceSipAccountsResult(code, code == 0 ? ((JSONObject) r.get("account")).toJSONString() : null);
        });
    }

    // Devices

    public void getDeviceStatusByQRCode(EDeviceType deviceType, String qrCode, final ICloudManagerListener listener) {
        call("device/status_by_qr", request("type", deviceType, "qr_code", qrCode), (code, r) -> deliverDeviceStatus(code, r, listener));
    }

    public void getDeviceStatus(String deviceUID, final ICloudManagerListener listener) {
        call("device/status", request("uid", deviceUID), (code, r) -> deliverDeviceStatus(code, r, listener));
    }

    private static void deliverDeviceStatus(int code, JSONObject r, ICloudManagerListener listener) {
        // On an answer without fields the status becomes UNKNOWN through fromString, the name null
        // and onboarded false.
        if (listener != null) listener.onGetDeviceStatusResult(code, EDeviceStatus.fromString(str(r, "status")), str(r, "name"), bool(r, "onboarded"));
    }

    public void setDeviceStatus(String deviceUID, String status, final ICloudManagerListener listener) {
        // The status is sent as raw text, for example EDeviceStatus.WORKING.name(); it is not
        // checked here.
        call("device/status_set", request("uid", deviceUID, "status", status), (code, r) -> {
            if (listener != null) listener.onSetDeviceStatusResult(code);
        });
    }

    public void setDeviceInstallationName(String deviceUID, String name, final ICloudManagerListener listener) {
        call("device/name_set", request("uid", deviceUID, "name", name), (code, r) -> {
            if (listener != null) listener.onSetDeviceInstallationNameResult(code);
        });
    }

    /**
     * Moves the services (channels, owners, sharing) and the name of the broken device to the new
     * device, each given by its QR code.
     */
    public void replaceDevice(String brokenDeviceQRCode, String newDeviceQRCode, final ICloudManagerListener listener) {
        call("device/replace", request("broken_qr_code", brokenDeviceQRCode, "new_qr_code", newDeviceQRCode), (code, r) -> {
            if (listener != null) listener.onReplaceDeviceResult(code);
        });
    }
}
