/*
 * A singleton whose getters and setters each read or write one key of the ucf_configuration
 * SharedPreferences. No value is cached in memory, so UCFCustoms must exist before any call.
 * Setters use apply, which writes in the background while later reads in the process already see
 * the new value. toJSON gathers the stored values, leaving out the Wi-Fi keys when Ethernet is
 * chosen and the static address keys when DHCP is on. The static validators do not touch the
 * stored state.
 */
package it.norbero.callforwarding_sdk.configuration;

import android.content.SharedPreferences;

import it.norbero.callforwarding_sdk.UCFCustoms;

import org.json.simple.JSONObject;

import java.util.regex.Pattern;

/**
 * Values the configuration wizard collects and sends to the device (name, video quality, alarm
 * text, connection choices), kept in SharedPreferences.
 */
public class UCFConfiguration {

    /**
     * Alarm value that means no alarm text is used; isAlarmDetectionAvailable compares against it.
     */
    public static final String UNUSED_ALARM = "unused";
    private static final int MAX_DEVICE_NAME_LENGTH = 32;
    private static final int MAX_ALARM_NAME_LENGTH = 20;
    /**
     * matches() requires the whole string to fit the set, so for example "Door#1" fails because of
     * the hash sign.
     */
    private static final Pattern ALLOWED_TEXT = Pattern.compile("[\\p{L}\\p{N} ._'-]+");

    private static UCFConfiguration instance = null;

    public static synchronized UCFConfiguration getInstance() {
        if (instance == null) instance = new UCFConfiguration();
        return instance;
    }

    private SharedPreferences prefs() {
        // Looked up again on each call from the UCFCustoms context; mode 0 is MODE_PRIVATE.
        return UCFCustoms.getInstance().mContext.getSharedPreferences("ucf_configuration", 0);
    }

    /**
     * Letters, digits, spaces and . _ ' - only, at most 32 characters, not blank.
     */
    public static boolean isDeviceNameValid(String name) {
        return isTextValid(name, MAX_DEVICE_NAME_LENGTH);
    }

    /**
     * As a device name, at most 20 characters.
     */
    public static boolean isAlarmNameValid(String alarm) {
        return isTextValid(alarm, MAX_ALARM_NAME_LENGTH);
    }

    private static boolean isTextValid(String text, int maxLength) {
        // trim rejects all-space text such as "   ", even though the pattern allows spaces. The
        // length counts chars, so "Kitchen" (7) passes both limits, while a 25-character name
        // passes only as a device name.
        return text != null && !text.trim().isEmpty() && text.length() <= maxLength && ALLOWED_TEXT.matcher(text).matches();
    }

    public String getName() {
        return prefs().getString("name", "");
    }

    public void setName(String name) {
        prefs().edit().putString("name", name).apply();
    }

    public EVideoQuality getVideoquality() {
        // Nothing stored gives LOW; a stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        return EVideoQuality.valueOf(prefs().getString("video_quality", EVideoQuality.LOW.name()));
    }

    public void setVideoquality(EVideoQuality quality) {
        // quality must be non-null, since name() is called on it.
        prefs().edit().putString("video_quality", quality.name()).apply();
    }

    public String getAlarm() {
        return prefs().getString("alarm", "");
    }

    public void setAlarm(String alarm) {
        prefs().edit().putString("alarm", alarm).apply();
    }

    /**
     * Alarm detection is available unless the device uses no alarm text.
     */
    public boolean isAlarmDetectionAvailable() {
        // An empty alarm, which is the default, counts as available; only the exact value "unused"
        // turns detection off.
        return !UNUSED_ALARM.equals(getAlarm());
    }

    // Connection choices (wizard pages 7 to 9)

    public boolean isEthernet() {
        return prefs().getBoolean("eth", false);
    }

    public void setEthernet(boolean eth) {
        prefs().edit().putBoolean("eth", eth).apply();
    }

    public String getWifiSsid() {
        return prefs().getString("wifi_ssid", "");
    }

    public String getWifiPassword() {
        return prefs().getString("wifi_password", "");
    }

    public void setWifi(String ssid, String password) {
        // SSID and password are written in one edit, so they are applied together.
        prefs().edit().putString("wifi_ssid", ssid).putString("wifi_password", password).apply();
    }

    public boolean isWifiOffIntervalEnabled() {
        return prefs().getBoolean("wifi_off", false);
    }

    public String getWifiOffFrom() {
        return prefs().getString("wifi_off_from", "");
    }

    public String getWifiOffTo() {
        return prefs().getString("wifi_off_to", "");
    }

    /**
     * Daily interval with Wi-Fi off, times as "HH:mm".
     */
    public void setWifiOffInterval(boolean enabled, String from, String to) {
        prefs().edit().putBoolean("wifi_off", enabled).putString("wifi_off_from", from).putString("wifi_off_to", to).apply();
    }

    public boolean isDhcp() {
        // DHCP defaults to true, so a fresh configuration sends no static address fields.
        return prefs().getBoolean("dhcp", true);
    }

    public String getIpAddress() {
        return prefs().getString("ip_address", "");
    }

    public String getNetmask() {
        return prefs().getString("netmask", "");
    }

    public String getGateway() {
        return prefs().getString("gateway", "");
    }

    public String getDns() {
        return prefs().getString("dns", "");
    }

    /**
     * Automatic addressing (dhcp true) or the given static address, mask, gateway and DNS.
     */
    public void setIpRouting(boolean dhcp, String ipAddress, String netmask, String gateway, String dns) {
        prefs().edit().putBoolean("dhcp", dhcp).putString("ip_address", ipAddress).putString("netmask", netmask)
                .putString("gateway", gateway).putString("dns", dns).apply();
    }

    /**
     * Everything collected, as the JSON sent to the device.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", getName());
        json.put("video_quality", getVideoquality().name());
        json.put("alarm", getAlarm());
        json.put("eth", isEthernet());
        // For example, eth true with dhcp true gives only name, video_quality, alarm, eth and
        // dhcp.
        if (!isEthernet()) {
            json.put("wifi_ssid", getWifiSsid());
            json.put("wifi_password", getWifiPassword());
            json.put("wifi_off", isWifiOffIntervalEnabled());
            json.put("wifi_off_from", getWifiOffFrom());
            json.put("wifi_off_to", getWifiOffTo());
        }
        json.put("dhcp", isDhcp());
        if (!isDhcp()) {
            json.put("ip_address", getIpAddress());
            json.put("netmask", getNetmask());
            json.put("gateway", getGateway());
            json.put("dns", getDns());
        }
        return json;
    }
}
