/*
 * Keeps the SDK's lasting settings in one private SharedPreferences file, with a typed getter and
 * setter for each and a default for when nothing is stored. One instance, made by createInstance
 * from the application context, serves every instance method. Other classes reach that context
 * through getInstance().mContext, so createInstance has to run before any of them. The exit flag
 * has a static setter that takes its own Context, so it works without the instance. The installer
 * data is stored as one JSON string, written and read through the same Gson setup.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;

/**
 * SDK settings kept in SharedPreferences: server addresses, the stored cloud account, the exit and
 * incoming-calls flags and the persisted installer data.
 */
public class UCFCustoms {

    /**
     * Every key below lives in this one file. UCFFirebaseMessagingService keeps its messages in a
     * file of its own, so their keys cannot collide.
     */
    private static final String PREFS = "ucf_customs";
    private static final String KEY_CLOUD_SERVER = "cloud_server";
    private static final String KEY_SIP_SERVER = "sip_server";
    private static final String KEY_DEVICE_CONFIGURATION_SERVER = "device_configuration_server";
    private static final String KEY_SIP_DNS_SERVERS = "sip_dns_servers";
    private static final String KEY_ACCOUNT_EMAIL = "account_email";
    private static final String KEY_ACCOUNT_PASSWORD = "account_password";
    private static final String KEY_EXIT = "exit";
    private static final String KEY_INCOMING_ENABLED = "incoming_enabled";
    private static final String KEY_INSTALLER_DATA = "device_installer_data";

    private static final String DEFAULT_CLOUD_SERVER = "https://www.brand-b.example/";
    private static final String DEFAULT_SIP_SERVER = "www.brand-b.example";
    private static final String DEFAULT_DEVICE_CONFIGURATION_SERVER = "";
    private static final int MAX_DISPLAY_NAME_LABEL_LENGTH = 24;

    private static UCFCustoms instance = null;

    /**
     * Public so that other SDK classes, such as UCFFirebaseMessagingService, open their
     * preferences with this same context.
     */
    public final Context mContext;
    /**
     * Held only in memory. It is volatile so that a change made on one thread is seen by reads on
     * others, and it is back to false whenever the process starts again.
     */
    private volatile boolean alarmsActivityVisible = false;

    private UCFCustoms(Context context) {
        // Keeping the application context means the singleton does not hold on to an Activity
        // passed in; the given context is used only when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Each call replaces any earlier instance; until the first call, getInstance returns null.
     */
    public static synchronized UCFCustoms createInstance(Context context) {
        instance = new UCFCustoms(context);
        return instance;
    }

    public static UCFCustoms getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        return prefs(mContext);
    }

    // Servers

    public String getCloudServer() {
        return prefs().getString(KEY_CLOUD_SERVER, DEFAULT_CLOUD_SERVER);
    }

    public void setCloudServer(String server) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after already sees the new value.
        prefs().edit().putString(KEY_CLOUD_SERVER, server).apply();
    }

    public String getSipServer() {
        return prefs().getString(KEY_SIP_SERVER, DEFAULT_SIP_SERVER);
    }

    public void setSipServer(String server) {
        prefs().edit().putString(KEY_SIP_SERVER, server).apply();
    }

    /**
     * The DNS servers the SIP core resolves with; none means the phone's own.
     */
    public String[] getSipDnsServers() {
        String servers = prefs().getString(KEY_SIP_DNS_SERVERS, "");
        // Stored as one comma-joined string: setSipDnsServers("a", "b") stores "a,b", which reads
        // back as ["a", "b"]. With nothing stored or an empty string, this returns an empty array
        // rather than the [""] that split would give.
        return servers.isEmpty() ? new String[0] : servers.split(",");
    }

    public void setSipDnsServers(String... servers) {
        prefs().edit().putString(KEY_SIP_DNS_SERVERS, String.join(",", servers)).apply();
    }

    /**
     * Base address of the device's configuration endpoint (wizard step 13).
     */
    public String getDeviceConfigurationServer() {
        return prefs().getString(KEY_DEVICE_CONFIGURATION_SERVER, DEFAULT_DEVICE_CONFIGURATION_SERVER);
    }

    public void setDeviceConfigurationServer(String server) {
        prefs().edit().putString(KEY_DEVICE_CONFIGURATION_SERVER, server).apply();
    }

    // Cloud account

    public boolean isCloudAccountStored() {
        // Both values must be non-empty. With nothing stored, both read as the empty string, so
        // this is false.
        return !getCloudAccountEmail().isEmpty() && !getCloudAccountPassword().isEmpty();
    }

    public void setCloudAccount(String email, String password) {
        // Both keys go in one edit, so they are written together.
        prefs().edit().putString(KEY_ACCOUNT_EMAIL, email).putString(KEY_ACCOUNT_PASSWORD, password).apply();
    }

    public String getCloudAccountEmail() {
        return prefs().getString(KEY_ACCOUNT_EMAIL, "");
    }

    public String getCloudAccountPassword() {
        return prefs().getString(KEY_ACCOUNT_PASSWORD, "");
    }

    // Flags

    public static void setExit(Context context, boolean exit) {
        prefs(context).edit().putBoolean(KEY_EXIT, exit).apply();
    }

    public static int getMaxDisplayNameLabelLength() {
        return MAX_DISPLAY_NAME_LABEL_LENGTH;
    }

    public boolean isIncomingEnabled() {
        return prefs().getBoolean(KEY_INCOMING_ENABLED, true);
    }

    public void setIncomingEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_INCOMING_ENABLED, enabled).apply();
    }

    public boolean isAlarmsActivityVisible() {
        return alarmsActivityVisible;
    }

    public void setAlarmsActivityVisible(boolean visible) {
        alarmsActivityVisible = visible;
    }

    // Installer data

    /**
     * Gson of UCFDevice.createGSONObject(), so the device keeps its subclass; the device's
     * listeners and pending requests are not state and are left out.
     */
    private static Gson installerDataGson() {
        return UCFDevice.createGSONObject().newBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getDeclaredClass() == ICloudDeviceActionListener.class
                        || f.getDeclaredClass() == UCFDevice1760_1X.channelInfoStored.class;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }

    public void setDeviceInstallerData(UCFDeviceInstallerData data) {
        prefs().edit().putString(KEY_INSTALLER_DATA, installerDataGson().toJson(data)).apply();
    }

    /**
     * The stored installer data, or null when none is stored or it cannot be read.
     */
    public UCFDeviceInstallerData getDeviceInstallerData() {
        String json = prefs().getString(KEY_INSTALLER_DATA, null);
        if (json == null) return null;
        try {
            // Gson reports malformed JSON with a RuntimeException. The stored string is left in
            // place, so every later call fails the same way until resetDeviceInstallerData or a
            // new save.
            return installerDataGson().fromJson(json, UCFDeviceInstallerData.class);
        } catch (RuntimeException e) {
            Log.e("[UCFCustoms] Unable to read the installer data: ", e.getMessage());
            return null;
        }
    }

    public void resetDeviceInstallerData() {
        prefs().edit().remove(KEY_INSTALLER_DATA).apply();
    }
}
