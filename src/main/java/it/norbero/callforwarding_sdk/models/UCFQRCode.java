/*
 * Parses the scanned text once, in the constructor, into fields that the getters then answer from:
 * validity, device identity, token, expiry and purpose. The constructor never throws to the
 * caller; any failure, including a field of the wrong JSON type, leaves the code invalid.
 * createServiceSharingQRCode works the other way, building an activation payload of type, token
 * and purpose that this constructor can read back.
 */
package it.norbero.callforwarding_sdk.models;

import it.norbero.callforwarding_sdk.service.EDeviceType;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A device QR code: a JSON object with type, mac, uid, channel, service, token, expires (epoch
 * seconds), lowpower and purpose (local, local_complete, remote, activation).
 */
public class UCFQRCode {

    private static final String PURPOSE_LOCAL = "local";
    private static final String PURPOSE_LOCAL_COMPLETE = "local_complete";
    private static final String PURPOSE_REMOTE = "remote";
    private static final String PURPOSE_ACTIVATION = "activation";

    /**
     * True only when a string type was read and no later field cast failed.
     */
    private boolean valid = false;
    /**
     * Stays UNDEFINED when the text is not a JSON object or parsing fails before the type is read.
     */
    private EDeviceType deviceType = EDeviceType.UNDEFINED;
    private String mac;
    private String uid;
    private Integer channel;
    private String service;
    private String token;
    private Long expires;
    private boolean lowPower = false;
    private String purpose;

    /**
     * Text that is not a JSON object, or has no type, gives an invalid code.
     */
    public UCFQRCode(String scannedText) {
        try {
            Object parsed = new JSONParser().parse(scannedText);
            // A JSON array or a plain value parses without error but leaves every field at its
            // default, so the code stays invalid.
            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                Object type = json.get("type");
                valid = type instanceof String;
                // Without a string type, fromString receives null.
                deviceType = EDeviceType.fromString((String) (valid ? type : null));
                // These casts throw ClassCastException for a non-string value, which is caught
                // below and marks the whole code invalid, even though earlier fields were already
                // set.
                mac = (String) json.get("mac");
                uid = (String) json.get("uid");
                // Any JSON number is accepted and truncated to an int, so 2.7 gives 2.
                channel = json.get("channel") instanceof Number ? ((Number) json.get("channel")).intValue() : null;
                service = (String) json.get("service");
                token = (String) json.get("token");
                expires = json.get("expires") instanceof Number ? ((Number) json.get("expires")).longValue() : null;
                // Only a JSON true enables it; the string "true" or the number 1 do not.
                lowPower = Boolean.TRUE.equals(json.get("lowpower"));
                purpose = (String) json.get("purpose");
            }
        } catch (Exception e) {
            // Fields read before the failure keep their values; only valid is reset.
            valid = false;
        }
    }

    public static String createServiceSharingQRCode(EDeviceType deviceType, String token) {
        JSONObject json = new JSONObject();
        json.put("type", deviceType.toString());
        json.put("token", token);
        json.put("purpose", PURPOSE_ACTIVATION);
        // With token "abc" this gives an object with type, "token":"abc" and
        // "purpose":"activation"; the key order follows the JSONObject's map and is not fixed.
        return json.toJSONString();
    }

    public boolean isValid() {
        return valid;
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceMACAddress() {
        return mac;
    }

    public String getDeviceUID() {
        return uid;
    }

    public Integer getChannelNumber() {
        return channel;
    }

    public String getServiceName() {
        return service;
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        // An empty token counts as missing.
        return token != null && !token.isEmpty();
    }

    /**
     * A code without an expiry never expires.
     */
    public boolean isExpired() {
        // Whole seconds are compared, so a code whose expires equals the current second is not yet
        // expired.
        return expires != null && System.currentTimeMillis() / 1000 > expires;
    }

    public Boolean getLowPowerEnabled() {
        return lowPower;
    }

    public boolean isForLocalConfiguration() {
        // Each purpose check is an exact, case-sensitive match, so a null or unknown purpose makes
        // all four checks false.
        return PURPOSE_LOCAL.equals(purpose);
    }

    public boolean isForLocalCompleteConfiguration() {
        return PURPOSE_LOCAL_COMPLETE.equals(purpose);
    }

    public boolean isForRemoteConfiguration() {
        return PURPOSE_REMOTE.equals(purpose);
    }

    public boolean isForServiceCreationAndActivation() {
        return PURPOSE_ACTIVATION.equals(purpose);
    }
}
