/*
 * Holds the installation state of one device (names, identifiers, firmware progress, test and
 * upgrade flags) together with its SIP accounts, and turns that state into a UCFService and SIP
 * credentials. SIP accounts arrive as JSON: setSipAccountsJson keeps the raw string and rebuilds
 * the account list from it, while addOnSipAccountsArray only appends to the list. Credentials are
 * looked up by channel number, either in the parsed list or by reparsing the stored string. An
 * account without a channel number counts as belonging to the device's default out channel. Fields
 * are marked @Expose for Gson serialization.
 */
package it.norbero.callforwarding_sdk.service;

import com.google.gson.annotations.Expose;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UCFDeviceInstallerData implements Serializable {
    @Expose
    String deviceInstallationName;
    @Expose
    String deviceUID;
    @Expose
    String deviceMacAddress;
    @Expose
    EDeviceType deviceType;
    /**
     * Parsed accounts in arrival order; lookups return the first one whose channel matches, so a
     * later account on the same channel is shadowed by the earlier one.
     */
    @Expose
    List<UCFSipAccount> sipAccounts = new ArrayList<>();
    /**
     * Raw JSON last passed to setSipAccountsJson; extractSipCredentials reads this string, not
     * sipAccounts, so accounts appended through addOnSipAccountsArray are not seen there.
     */
    @Expose
    String sipAccountsJson;
    @Expose
    boolean deviceConfigured = false;
    @Expose
    boolean hasBeenTestPreviouslyActivated = false;
    @Expose
    boolean hasBeenFwUpgradePreviouslyActivated = false;
    @Expose
    boolean hasBeenFwUpgradePreviouslyCompleted = false;

    @Expose
    int selectedChannelNumber = 0;

    @Expose
    String deviceFwVersion = "";
    /**
     * Starts as the name of DeviceFwStatus.NONE, so this holds an enum name as a string rather
     * than the enum itself.
     */
    @Expose
    String deviceFwStatus = UCFDeviceFwUpgradeManager.DeviceFwStatus.NONE.name();
    /**
     * -1 until a progress value is set.
     */
    @Expose
    double deviceFwDownloadProgress = -1;

    @Expose
    UCFDevice device = null;

    public boolean isDeviceConfigured() {
        return deviceConfigured;
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        this.deviceConfigured = deviceConfigured;
    }

    public boolean hasBeenTestPreviouslyActivated() { return hasBeenTestPreviouslyActivated; }

    public void setHasBeenTestPreviouslyActivated(boolean hasBeenTestPreviouslyActivated) {
        this.hasBeenTestPreviouslyActivated = hasBeenTestPreviouslyActivated;
    }

    public boolean hasBeenFwUpgradePreviouslyActivated() { return hasBeenFwUpgradePreviouslyActivated; }

    public void setHasBeenFwUpgradePreviouslyActivated(boolean hasBeenFwUpgradePreviouslyActivated) {
        this.hasBeenFwUpgradePreviouslyActivated = hasBeenFwUpgradePreviouslyActivated;
    }
    public boolean isHasBeenFwUpgradePreviouslyCompleted() {
        return hasBeenFwUpgradePreviouslyCompleted;
    }

    public void setHasBeenFwUpgradePreviouslyCompleted(boolean hasBeenFwUpgradePreviouslyCompleted) {
        this.hasBeenFwUpgradePreviouslyCompleted = hasBeenFwUpgradePreviouslyCompleted;
    }

    public void setDeviceType(EDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * A null device clears the reference but leaves deviceType as it was; a non-null one
     * overwrites deviceType with the device's own type.
     */
    public void setDevice(UCFDevice device) {
        this.device = device;
        if (device != null) {
            setDeviceType(device.getDeviceType());
        }
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public UCFDevice getDevice() {
        return device;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceFwVersion() {
        return deviceFwVersion;
    }

    public void setDeviceFwVersion(String deviceFwVersion) {
        this.deviceFwVersion = deviceFwVersion;
    }

    public String getDeviceFwStatus() {
        return deviceFwStatus;
    }

    public void setDeviceFwStatus(String deviceFwStatus) {
        this.deviceFwStatus = deviceFwStatus;
    }

    public double getDeviceFwDownloadProgress() {
        return deviceFwDownloadProgress;
    }

    public void setDeviceFwDownloadProgress(double deviceFwDownloadProgress) {
        this.deviceFwDownloadProgress = deviceFwDownloadProgress;
    }

    public String getDeviceInstallationName() {
        return deviceInstallationName;
    }

    public void setDeviceInstallationName(String deviceInstallationName) {
        this.deviceInstallationName = deviceInstallationName;
    }

    public int getSelectedChannelNumber() {
        return selectedChannelNumber;
    }

    public void setSelectedChannelNumber(int selectedChannelNumber) {
        this.selectedChannelNumber = selectedChannelNumber;
    }

    public String getSipAccountsJson() {
        return sipAccountsJson;
    }

    /**
     * The list is cleared before parsing so the new JSON replaces earlier accounts; if parsing
     * fails the list stays empty while the raw string is still kept.
     */
    public void setSipAccountsJson(String sipAccountsJson) {
        this.sipAccountsJson = sipAccountsJson;
        clearSipAccounts();
        parseSipAccountJson(sipAccountsJson);
    }

    /**
     * Appends parsed accounts without clearing the list or updating sipAccountsJson, so passing
     * the same JSON twice duplicates those accounts.
     */
    public void addOnSipAccountsArray(String sipAccountsJson){
        parseSipAccountJson(sipAccountsJson);
    }

    private void clearSipAccounts(){
        sipAccounts.clear();
    }
    public int getSipAccountsSize(){
        return sipAccounts.size();
    }

    /**
     * Accepts either an array of account objects or one bare object; any other JSON value adds
     * nothing, and a parse error is printed and swallowed. Each field is read as a String and a
     * missing key becomes null.
     */
    private void parseSipAccountJson(String sipAccountsJson)
    {
        JSONParser jsonParser = new JSONParser();
        try {
            Object object = jsonParser.parse(sipAccountsJson);
            if (object instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    String password = (String) jsonObject.get("password");
                    String login = (String) jsonObject.get("login");
                    String channel_number = (String) jsonObject.get("channel_number");
                    String enabled = (String) jsonObject.get("enabled");
                    sipAccounts.add(new UCFSipAccount(password, login, channel_number, enabled));
                }
            } else if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                String password = (String) jsonObject.get("password");
                String login = (String) jsonObject.get("login");
                String channel_number = (String) jsonObject.get("channel_number");
                String enabled = (String) jsonObject.get("enabled");
                sipAccounts.add(new UCFSipAccount(password, login, channel_number, enabled));
            }
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so each account keeps a reference to the UCFDeviceInstallerData that
     * created it. All four values stay as JSON strings, channel_number included, and are turned
     * into an int only when credentials are looked up.
     */
    public class UCFSipAccount implements Serializable {
        @Expose
        String password;
        @Expose
        String login;
        @Expose
        String enabled;
        @Expose
        String channel_number;

        /**
         * Argument order is password, login, channel_number, enabled, which differs from the field
         * order; the calls in parseSipAccountJson follow it.
         */
        public UCFSipAccount(String password, String login, String channel_number, String enabled) {
            this.password = password;
            this.login = login;
            this.enabled = enabled;
            this.channel_number = channel_number;
        }
    }

    /**
     * Default credentials come from the device's default out channel and main credentials from
     * selectedChannelNumber, both looked up in the parsed list. The staircase name is taken from
     * the main credentials' username, and the service is built as SER_MAINTENANCE with 0 passed as
     * its channel number.
     */
    public UCFService extractService() {
        UCFSipCredentials defaultSipCredentials = extractSipCredentialsFromList(getDefaultOutChannelNumber());
        // E se non trova nulla?
        UCFSipCredentials mainSipCredentials = extractSipCredentialsFromList(selectedChannelNumber);
        String staircaseName = mainSipCredentials.getUsername();

        int channelNumber = 0;

        return new UCFService(deviceType.toString(), staircaseName, UCFService.Type.SER_MAINTENANCE, deviceInstallationName, deviceMacAddress, deviceUID, selectedChannelNumber, channelNumber, mainSipCredentials, defaultSipCredentials, null, false);
    }

    /**
     * Each account's channel is its channel_number parsed as an int, or the device's default out
     * channel when that string is null or empty; the first match wins and null means none matched.
     * Example: with a device default of 2 and accounts [{"channel_number":""},
     * {"channel_number":"2"}], asking for 2 returns the first account. A non-numeric
     * channel_number throws NumberFormatException.
     */
    public UCFSipCredentials extractSipCredentialsFromList(int channelNumber){
        UCFSipCredentials sipCredentials = null;
        for (UCFSipAccount sipLocalAccount : sipAccounts) {
            int defaultChannel = getDefaultOutChannelNumber();
            if(sipLocalAccount.channel_number != null && !sipLocalAccount.channel_number.equals("")){
                defaultChannel = Integer.parseInt(sipLocalAccount.channel_number);
            }

            if (defaultChannel == channelNumber) {
                sipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipLocalAccount.login, sipLocalAccount.password);
                break;
            }
        }
        return sipCredentials;
    }
    /**
     * Yields -1 when no device is set, so accounts without a channel number then match only a
     * request for channel -1.
     */
    public Integer getDefaultOutChannelNumber() {
        int deviceDefaultOutChannelNumber = -1;
        if (getDevice() != null) {
            deviceDefaultOutChannelNumber = getDevice().getDefaultOutChannelNumber();
        }
        return deviceDefaultOutChannelNumber;
    }
    /**
     * Same matching rule as extractSipCredentialsFromList, but reparses sipAccountsJson on each
     * call instead of using the list. A parse failure leaves both holders null, as does a JSON
     * value that is neither array nor object, and the result is then null.
     */
    public UCFSipCredentials extractSipCredentials(int channelNumber) {
        JSONParser jsonParser = new JSONParser();
        UCFSipCredentials sipCredentials = null;
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        try {
            Object object = jsonParser.parse(sipAccountsJson);
            if (object instanceof JSONArray) {
                jsonArray = (JSONArray) object;
                jsonObject = null;
            } else if (object instanceof JSONObject) {
                jsonArray = null;
                jsonObject = (JSONObject) object;
            }
        } catch (
                ParseException e) {
            e.printStackTrace();
        }
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject account = (JSONObject) jsonArray.get(i);
                int defaultChannel = getDefaultOutChannelNumber();
                String defaultChannelString = (String) account.get("channel_number");
                if (defaultChannelString != null) {
                    if (defaultChannelString.length() > 0) {
                        defaultChannel = Integer.parseInt(defaultChannelString);
                    }
                }

                if (defaultChannel == channelNumber) {
                    String login = (String) account.get("login");
                    String password = (String) account.get("password");

                    sipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), login, password);
                    break;
                }
            }
        } else if (jsonObject != null) {
            int defaultChannel = getDefaultOutChannelNumber();
            String defaultChannelString = (String) jsonObject.get("channel_number");
            if (defaultChannelString != null) {
                if (defaultChannelString.length() > 0) {
                    defaultChannel = Integer.parseInt(defaultChannelString);
                }
            }
            // A single object is one account, so there is no loop and no break; it either matches
            // or the result stays null.
            if (defaultChannel == channelNumber) {

                String login = (String) jsonObject.get("login");
                String password = (String) jsonObject.get("password");

                sipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), login, password);
            }
        }
        return sipCredentials;
    }
}
