/*
 * Models one call-forwarding device as the app sees it: the identity and channel taken from a
 * scanned QR code, bit-mask channel flags and capabilities, and a timestamped service state kept
 * in the default SharedPreferences. Persistence keys join the device identifier (UID, or MAC when
 * the UID is empty) with the channel, so identity must be set, for example through
 * setScannedQRCode, before loadPersistentData or saveServiceStatus can find the right entries.
 * Cloud actions go through UCFCloudManager asynchronously, and their results reach whatever
 * ICloudDeviceActionListener the shared field holds when the callback runs. The static
 * convertToDevice factories and the Gson builder map device types to subclasses, and most
 * remaining methods are base defaults for subclasses to override.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Base class used to manage the devices managed by the UCFCustoms.
 * When UCFService server sends data regarding devices they are tied to the present devices or Creates if they are not yet available in the mobile environment.
 * <p>
 * Specialized classes must override the behaviour defined here.
 */

public class UCFDevice {

    /**
     * Values returned by fwUpgradeAvailable; the base class always answers UNAVAILABLE.
     */
    public enum EFWUpgradeMode {
        AVAILABLE,
        UNAVAILABLE,
        UNAVAILABLE_LOW_POWER_MODE
    }

    /**
     * Result of setScannedQRCode; the base implementation only ever returns NO_ERROR.
     */
    public enum UCFDeviceRetValue {
        NO_ERROR,
        ERROR_UNKNOWN_DEVICE_TYPE
    }

    /**
     * Each capability constant is a single distinct bit, so several can be OR'ed into
     * deviceCapabilities and tested with hasCapability.
     */
    public static final int CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED = 0x01;
    public static final int CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED = 0x02;
    public static final int CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED = 0x04;
    public static final int CAP_GET_ALARMS_REQ_MSG_SUPPORTED = 0x08;
    public static final int CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED = 0x10;

    public enum EDevConfigurationProtocol {
        NONE,
        CFWA,
        CFWBC,
    }

    /**
     * Read through getAlarmManagementMode; only a subclass can change it, through the protected
     * setter, and it starts as NO_ALARM.
     */
    public enum EAlarmManagementMode {
        NO_ALARM,
        PUSH_ALARMS,
        PULL_ALARMS
    }

    public enum CloudType{
        None,
        IPerCom,
        _2Voice
    }

    public enum EManagementType {
        NONE,
        NORBERO_CLOUD,
        LOCAL;
    }

    /**
     * Holds the service state together with the time it was set; setState accepts only a newer
     * timestamp, so out-of-order updates cannot overwrite a more recent one.
     */
    public static class ServiceState {

        /**
         * Starts at 1, the same default loadPersistentData uses when nothing is stored, and the
         * value that state 2 falls back to once wifi_off_ts has passed.
         */
        private int state = 1;
        private long ts = 0;
        private long wifi_off_ts = 0;

        ServiceState() {
        }

        public void setState(int service_state, Long timestamp, Long wifi_off_timestamp) {
            // The comparison is strict, so a repeated timestamp is ignored: with ts 100, a call
            // with 100 changes nothing and a call with 101 replaces all three fields together.
            if (timestamp > ts) {
                ts = (timestamp != null) ? timestamp : 0;
                state = service_state;
                wifi_off_ts = (wifi_off_timestamp != null) ? wifi_off_timestamp : 0;
            }
        }

        public int getState() {
            return state;
        }

        public Long getWiFiOffTs() {
            return wifi_off_ts;
        }
    }

    /**
     * Prefixes only; the full key adds "_" + identifier + "_" + channel, so one device can store a
     * separate state for each channel.
     */
    private static class PREFERENCE_KEYS {
        static final String PREF_CF_STATE_VALUE = "PREF_CF_STATE_VALUE";
        static final String PREF_CF_STATE_TIMESTAMP = "PREF_CF_STATE_TIMESTAMP";
        static final String PREF_CF_WIFIOFF_TIMESTAMP = "PREF_CF_WIFIOFF_TIMESTAMP";
    }

    /**
     * Transient, so Gson skips this field by default and its value comes from the constructor of
     * the concrete class that gets built.
     */
    protected transient EDeviceType device_type;

    /**
     * Stays null until setScannedQRCode runs, and isQrCodeExpired treats that null as expired.
     */
    protected UCFQRCode qrCode = null;
    private String macAddress = "";
    private String deviceUID = "";
    private String deviceToken = "";
    private String scannedQRCode = "";
    private String deviceInstallationName = "";
    private String serviceName="";

    /**
     * Boxed Integers; flags and capabilities are bit masks edited by the add, remove and has
     * helpers below, and channel is also part of the persistence key.
     */
    private Integer channel = 0, channel_flags = 0, deviceCapabilities = 0;
    private boolean postConfigurationAssociationEnabled = false,
            postConfigurationOwnAssociationSelected = false,
            postConfigurationOtherAssociationSelected = false;
    private EAlarmManagementMode alarmManagementMode = EAlarmManagementMode.NO_ALARM;

    /**
     * One slot shared by every asynchronous action: each action method overwrites it first, so a
     * result that arrives after a newer call is reported to the newer listener.
     */
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;

    private ERegistrationStatus registrationStatus = ERegistrationStatus.None;

    /**
     * Final and owned by this device; it is changed only through setServiceState and
     * loadPersistentData, which write its fields directly.
     */
    private final ServiceState serviceState = new ServiceState();

    /**
     * Builds a device with UNDEFINED type, which isValid reports as false; convertToDevice returns
     * such an instance for unlisted types.
     */
    public UCFDevice() {
        device_type = EDeviceType.UNDEFINED;
    }

    /**
     * For subclasses, which pass their own type so that isValid returns true.
     */
    protected UCFDevice(EDeviceType deviceType) {
        device_type = deviceType;
    }

    /**
     * Restores the service state saved for this device and channel, returning false without
     * touching anything when neither UID nor MAC is set.
     */
    public boolean loadPersistentData( Context appContext )  {
        // The UID wins whenever it is non-empty, so a device saved under its MAC before the UID
        // was set will not find its data afterwards.
        String devIdentifer = ( deviceUID!=null && !deviceUID.equals("") ) ? deviceUID : macAddress;
        if( devIdentifer == null || devIdentifer.equals("")) return false;
        // Read service status

        serviceState.state = PreferenceManager.getDefaultSharedPreferences(appContext).getInt(PREFERENCE_KEYS.PREF_CF_STATE_VALUE + "_" + devIdentifer +"_"+ channel, 1);
        // A missing timestamp reads as 0, so any real timestamp later passed to setServiceState is
        // newer and is accepted.
        serviceState.ts = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(PREFERENCE_KEYS.PREF_CF_STATE_TIMESTAMP + "_" + devIdentifer +"_"+ channel, 0);
        serviceState.wifi_off_ts = PreferenceManager.getDefaultSharedPreferences(appContext).getLong(PREFERENCE_KEYS.PREF_CF_WIFIOFF_TIMESTAMP + "_" + devIdentifer +"_"+ channel, 0);

        Log.d("[UCFDevice] loadPersistentData: service state=" + serviceState.state + " timestamp=" + serviceState.ts +
                " wify off timestamp=" + serviceState.wifi_off_ts);

        // State 2 is kept only while its wifi_off_ts lies in the future: stored 2 with wifi_off_ts
        // 1000 and a current time of 1000 seconds or later becomes state 1 with ts set to the
        // current time; the change stays in memory until saveServiceStatus runs.
        if (serviceState.state == 2){
            long currentTs = System.currentTimeMillis()/1000; // timestamps are stored in seconds
            if (currentTs >= serviceState.wifi_off_ts) {
                Log.d("[UCFDevice] loadPersistentData: wifi off expired set new wifi on status!");
                serviceState.state = 1;
                serviceState.ts = currentTs;
                serviceState.wifi_off_ts = 0;
            }
        }

        return true;
    }

    /**
     * Writes the three ServiceState values under the same keys loadPersistentData reads, and does
     * nothing when the device has no identifier.
     */
    public void saveServiceStatus(Context appContext) {
        String devIdentifer = ( deviceUID!=null && !deviceUID.equals("") ) ? deviceUID : macAddress;
        if( devIdentifer == null || devIdentifer.equals("")) return;
        // Save service state
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(PREFERENCE_KEYS.PREF_CF_STATE_VALUE + "_" + devIdentifer +"_"+ channel, serviceState.state).apply();
        // Each value is committed by its own apply(), which writes asynchronously, so the three
        // keys are not updated as one atomic step.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(PREFERENCE_KEYS.PREF_CF_STATE_TIMESTAMP + "_" + devIdentifer +"_"+ channel, serviceState.ts).apply();
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(PREFERENCE_KEYS.PREF_CF_WIFIOFF_TIMESTAMP + "_" + devIdentifer +"_"+ channel, serviceState.wifi_off_ts).apply();
    }

    /**
     * Only the base constructor leaves the type UNDEFINED, so this separates real device types
     * from the fallback instance.
     */
    public boolean isValid() {
        return device_type != EDeviceType.UNDEFINED;
    }

    /**
     * Get the Gson object compatible with the UCFDeviceFactory
     *
     * @return Gson object with the deserializers set to deserialize to UCFDevice
     */

    public static Gson createGSONObject() {
        // Register custom type adapters
        RuntimeTypeAdapterFactory<UCFDevice> uCFDeviceFactory = RuntimeTypeAdapterFactory
                .of(UCFDevice.class, "device_type")
                .registerSubtype(UCFDevice1XXX_58A.class, "CFW_1XXX_58A")
                .registerSubtype(UCFDevice1060.class, "CFW_1060")
                .registerSubtype(UCFDevice1083_83.class, "CFW_1083_83")
                .registerSubtype(UCFDevice1723_98.class, "CFW_1723_98")
                .registerSubtype(UCFDevice1760_15.class, "CFW_1760_15")
                .registerSubtype(UCFDevice1760_16.class, "CFW_1760_16")
                .registerSubtype(UCFDevice1760_18.class, "CFW_1760_18")
                .registerSubtype(UCFDevice1760_19.class, "CFW_1760_19")
                .registerSubtype(UCFDevice1760_31.class, "CFW_1760_31")
                .registerSubtype(UCFDevice1760_32.class, "CFW_1760_32")
                .registerSubtype(UCFDevice1760_33.class, "CFW_1760_33")
                .registerSubtype(UCFDevice12050250.class, "CFW_12050250")
                .registerSubtype(UCFDevice7540X.class, "CFW_7540X")
                .registerSubtype(UCFDevice75401.class, "CFW_75401")
                .registerSubtype(UCFDevice75402.class, "CFW_75402")
                .registerSubtype(UCFDevice75403.class, "CFW_75403")
                .registerSubtype(UCFDevice75404.class, "CFW_75404")
                .registerSubtype(UCFDevice75405.class, "CFW_75405")
                .registerSubtype(UCFDevice75406.class, "CFW_75406")
                .registerSubtype(UCFDevice1720_1.class, "CFW_1720_1")
                .registerSubtype(UCFDeviceXXXX_58.class, "CFW_XXXX_58");
        // Configure Gson
        return new GsonBuilder()
                .registerTypeAdapterFactory(uCFDeviceFactory)
                .create();
    }

    public void setMacAddress(String _mac) {
        macAddress = _mac;
    }

    public void setToken(String _token) {
        deviceToken = _token;
    }

    public void setDeviceUID(String _uid) {
        deviceUID = _uid;
    }

    /**
     * Sets the installed device's number of the CallForwarding service
     *
     * @param _channel device's number
     */
    public void setChannel(int _channel) {
        channel= _channel;
    }

    public void setRegistrationStatus( ERegistrationStatus _state ) {
        registrationStatus = _state;
    }

    public void setDeviceInstallationName(String _deviceName) {
        deviceInstallationName = _deviceName;
    }

    public void setServiceName(String _serviceName) {
        serviceName= _serviceName;
    }


    public void setPostConfigurationAssociationEnabled( boolean _isAvailable) {
        postConfigurationAssociationEnabled= _isAvailable;
    }

    public void setPostConfigurationOwnAssociationSelected( boolean _enabled) {
        postConfigurationOwnAssociationSelected = _enabled;
    }

    public void setPostConfigurationOtherAssociationSelected( boolean _enabled) {
        postConfigurationOtherAssociationSelected = _enabled;
    }

    /**
     * Set the device installation parameters from the scanned QR code.
     *
     * @param scannedQR the result of the scan of the QR code.
     * @return NO_ERROR
     */

    public UCFDeviceRetValue setScannedQRCode(String scannedQR) {
        // Parsing is left to UCFQRCode; every identity field below is overwritten from it, which
        // also changes the key used for persisted service state.
        scannedQRCode = scannedQR;
        qrCode = new UCFQRCode(scannedQRCode);
        macAddress = qrCode.getDeviceMACAddress();
        deviceUID = qrCode.getDeviceUID();
        channel = qrCode.getChannelNumber();
        // A missing service name is stored as an empty string, so getServiceName does not return
        // null after a scan.
        serviceName = (qrCode.getServiceName() != null) ? qrCode.getServiceName() : "";
        setToken( qrCode.getToken());
        return UCFDeviceRetValue.NO_ERROR;
    }

    public EDeviceType getDeviceType() {
        return device_type;
    }

    public String getScannedQRCode() {
        return scannedQRCode;
    }

    public UCFQRCode getUCFQRCode() {
        return qrCode;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public String getToken() {
        return deviceToken;
    }

    public String getDeviceInstallationName() {
        return deviceInstallationName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isPostConfigurationAssociationEnabled() {
        return postConfigurationAssociationEnabled;
    }

    public boolean isPostConfigurationOwnAssociationSelected() {
        return postConfigurationOwnAssociationSelected;
    }

    public boolean isPostConfigurationOtherAssociationSelected() {
        return postConfigurationOtherAssociationSelected;
    }

    /**
     * Returns the installed device's number of the CallForwarding service
     *
     * @return device's number
     */
    public Integer getChannel() {
        return channel;
    }

    public Integer getChannelFlags() {
        return channel_flags;
    }

    public void setChannelFlags( Integer channel_flags ) { this.channel_flags = channel_flags; }

    public Integer getCapabilities() {
        return deviceCapabilities;
    }

    public void setCapabilities( Integer _capabilities) {
        this.deviceCapabilities = _capabilities;
    }


    /**
     * True only when every bit of flag is set: with channel_flags 0x05, hasChannelFlag(0x04) is
     * true and hasChannelFlag(0x06) is false.
     */
    public boolean hasChannelFlag( int flag ) {
        return ((channel_flags & flag) == flag );
    }

    /**
     * Sets the bits of flag and returns the new mask; adding bits that are already present leaves
     * the mask unchanged.
     */
    public int addChannelFlag( int flag ) {
        channel_flags |= flag;
        return channel_flags;
    }

    /**
     * Clears the bits of flag and returns the new mask: 0x07 with flag 0x02 gives 0x05.
     */
    public int removeChannelFlag( int flag ) {
        channel_flags &= ~flag;
        return channel_flags;
    }

    /**
     * Same all-bits test as hasChannelFlag, applied to the capability constants: capabilities 0x09
     * include CAP_GET_ALARMS_REQ_MSG_SUPPORTED (0x08) but not 0x0A.
     */
    public boolean hasCapability( int flag ) {
        return ((deviceCapabilities & flag) == flag );
    }

    public int addCapability( int flag ) {
        deviceCapabilities |= flag;
        return deviceCapabilities;
    }

    public int removeCapability( int flag ) {
        deviceCapabilities &= ~flag;
        return deviceCapabilities;
    }

    public ERegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }


    /**
     * Base devices report no configuration protocol; subclasses answer with their own.
     */
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.NONE;
    }

    public void onRegistrationChanged(ERegistrationStatus registrationStatus) {
    }


    /**
     * Method implemented by specialized classes to return the number to be used for an uri hidden call
     *
     * @return the number to be used to activate an hidden call
     */
    public Integer getDefaultOutChannelNumber() { return -1; }

    /**
     * Method implemented by specialized classes to return the channel number used for the firmware upgrade.
     *
     * @return the firmware upgrade channel number
     */
    public Integer getFwUpgradeInChannelNumber() {
        return 0;
    }

    /**
     * Method called to configure the sip accounts of a device. The device should be responsive in order to complete the process.
     * @param context
     * @param qrCode
     * @param deviceActionListener
     */
    public void createSipAccounts(Context context, String qrCode, ICloudDeviceActionListener deviceActionListener) {
        // Stored before reporting so the failure goes through the same field as every other
        // action.
        cloudDeviceActionListener = deviceActionListener;

        // not supported by the base device
        if( cloudDeviceActionListener != null ) cloudDeviceActionListener.onActionFailed( 1014 );
    }

    /**
     * Method used to send the message containing the channel configurations to the device.
     * @param context
     * @param userNumber
     * @param deviceActionListener
     */
    public void setChannelInfo(Context context, String userNumber, String userName, ICloudDeviceActionListener deviceActionListener) {

        // The base device has nothing to send, so it reports success with code 0 at once, on the
        // calling thread.
        cloudDeviceActionListener = deviceActionListener;

        if( cloudDeviceActionListener != null ) {
            cloudDeviceActionListener.onActionComplete(0);
        }
    }

    /**
     * Merges the new state through ServiceState's newer-timestamp rule, then saves it; the save
     * runs even when the update is rejected and rewrites the unchanged values.
     */
    public void setServiceState( int state, long timestamp, Long date_off ) {
        serviceState.setState( state, timestamp, date_off );
        // Needs the UCFCustoms singleton to hold a context already, because this method takes
        // none.
        saveServiceStatus( UCFCustoms.getInstance().mContext.getApplicationContext() );
    }

    public int getServiceState() {
        return serviceState.getState();
    }

    /**
     * Method called to get the configuration step identifier of the passed step parameter in case of success or EDviceConfigurationStep.unknown in error case.
     * In case the passed step is the last parameter must be not null and contains a string array of dimension 1 with the error domain.
     * @param step
     * @param data
     * @return passed step identifier or an identifier related to the next step or EDviceConfigurationStep.unknown in case of error.
     */
    public EDviceConfigurationStep getnextWizardStep( EDviceConfigurationStep step, Bundle data) {
        // The base device has no wizard, so every step maps to unknown.
        return EDviceConfigurationStep.unknown;
    }
    /**
     * Check if the service is wifi only, without need of a qr code
     * @return False by default
     */
    public boolean isWifiOnly(String serviceName) {
        return false;
    }

    /**
     * false: closes automatically QRcodeSettingScreen
     * true: doesn't not close automatically QRcodeSettingScreen
     * @return
     */
    public boolean closeQrCodeBeforeContinue() {
        return false;
    }

    /**
     * define if the device is a column call forwarder or not
     * @return
     */
    public boolean isItAColumnCallForwarder() { return false; }

    /**
     * Define what destination number used for a test call for call forwarding functioning
     * @return the test number
     */
    public int getCallTestChannel() { return 0; }

    /**
     * Define if the device should append informations to the phone manager data
     * @return
     */
    public boolean shareDeviceInstallationInfo() { return true; }

    /**
     * Device type model for UCF based module.
     *
     * @return null if specific manifest file is not requested.
     */
    public URL getRequestedManifestUrl() {
        return null;
    }

    /**
     * To be overwritten
     */
    public boolean unusedTextAlarmMessage() {
        return true;
    }

    /**
     * DeviceConfigurationStep to be overwritten
     * @return False by default
     */
    public boolean deviceConfiguredFlagRequested() { return false; }

    /**
     * To be overwritten
     *
     * @return null if specific manifest file is not requested.
     */
    protected URL makeManifestUrl(EDeviceType deviceType) {
        // Builds the firmware manifest URL for a device type and returns null whenever it cannot
        // be built.
        URL url = null;
        try {
            String devtype = deviceType.toString();
            String manifest_string = "https://updates.example/OTATools/[DEVICE]]/getManifest.php?level=release";
            // Chooses the debug manifest level when the configured cloud server equals either of
            // two development hosts; any other server gets the release level.
            if (UCFCustoms.getInstance().getCloudServer().equals("https://cloud-dev.example/") ||
                    UCFCustoms.getInstance().getCloudServer().equals("https://calls-dev.example/")) {
                manifest_string = "https://updates.example/OTATools/[DEVICE]]/getManifest.php?level=debug";
            }
            String from = "[DEVICE]";
            // Slashes in the type name become dashes so the name fits in one path segment: a type
            // printed as "A/B" becomes "A-B".
            String to = devtype.replace("/", "-");
            // When the placeholder is missing, _start is -1 and null is returned.
            int _start = manifest_string.indexOf(from);
            if (_start >= 0) {
                // the placeholder is followed by an extra ']', skipped as well
                String manifest_url = manifest_string.substring(0, _start) + to + manifest_string.substring(_start + 9);
                // A URL is created only when the substitution actually changed the string.
                if (!manifest_string.equals(manifest_url)) url = new URL(manifest_url);
            }

        } catch (IOException e) {
        }
        // A malformed result throws MalformedURLException, a subclass of IOException, so it is
        // caught above and null comes back.
        return url;
    }

    /**
     * To be overwritten
     */
    public boolean extendedConfigurationEnabled() {
        return true;

    }

    public CloudType getCloudType() {
        return CloudType.None;
    }

    /**
     * A device without a parsed QR code counts as expired.
     */
    public boolean isQrCodeExpired(){
        return (qrCode!=null) ? qrCode.isExpired() : true;
    }

    /**
     * The base rule allows a firmware upgrade check in any status except FACTORY.
     */
    public boolean fwUpgradeCheckStatus(EDeviceStatus service_status) {
        return service_status != EDeviceStatus.FACTORY;
    }

    public EFWUpgradeMode fwUpgradeAvailable(){
        return EFWUpgradeMode.UNAVAILABLE;
    }

    public EAlarmManagementMode getAlarmManagementMode() { return alarmManagementMode; }
    protected void setAlarmManagementMode( EAlarmManagementMode _mode) { alarmManagementMode = _mode;}
    /**
     * Check if QR is to use to configure device.
     *
     * @return True if QR is used.
     */
    public boolean hasQRCode() {
        return true;
    }

    /**
     * The base device has no maintenance mode, so the listener gets UNMANAGED with a null first
     * argument and an empty Bundle.
     */
    public void leaveMaintenanceMode( UCFMessageBase.UCFMessageBaseListener listener ) {
        if (listener != null)
            listener.onResult(null, UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED, new Bundle());
    }

    public EManagementType deviceStatusManagementType() {
        return EManagementType.NONE;
    }

    /**
     * Fetches this device's channel flags from the cloud, keyed by UID and channel, and replaces
     * the local mask with the answer.
     */
    public void getChannelFlags( Activity activity, ICloudDeviceActionListener deviceActionListener ) {
        cloudDeviceActionListener= deviceActionListener;
        UCFCloudManager.getInstance(activity).getChannelFlags(getDeviceUID(), getChannel(), new ICloudManagerListener() {

            @Override
            public void onGetChannelFlagsResult(int retCode, String error, int channelNumber, int channel_flags) {
                // On success the cloud value replaces the local mask entirely, and bits added
                // locally are lost.
                if (retCode == 0) {
                    UCFDevice.this.channel_flags = channel_flags;
                    cloudDeviceActionListener.onActionComplete(0);
                } else {
                    // Any failure resets the mask to 0, so hasChannelFlag reports false for every
                    // flag until a later fetch succeeds.
                    UCFDevice.this.channel_flags = 0;
                    cloudDeviceActionListener.onActionFailed(retCode);
                }
            }
        });
    }

    /**
     * Activate associated service with parameters
     * @param context
     * @param waitEventOrExit
     * @param deviceActionListener
     */
    public void activateService( final Activity context,
                                 final boolean waitEventOrExit,
                                 ICloudDeviceActionListener deviceActionListener ) {
        // The listener is stored first, because both paths below report through this field.
        cloudDeviceActionListener = deviceActionListener;
        // true activates the service from the scanned QR code string; false asks the cloud to
        // create and activate it from this device object.
        if (waitEventOrExit) activateService(context);
        else createAndActivateService(context);
    }

    //region activateService
    void activateService (final Activity context) {
        // Sends the raw scanned QR code, so setScannedQRCode must have run first or an empty
        // string goes out.
        UCFCloudManager.getInstance(context).activateService(getScannedQRCode(), new ICloudManagerListener() {
            @Override
            public void onActivateServiceResult(int retCode) {
                Log.d("[Services] Activate service result ", retCode);
                if( cloudDeviceActionListener != null ) {
                    // On success, completion with 0 is reported first and then a Bundle with
                    // ACTION "SERVICE_ACTIVATED" is handed to onActionRequested; on failure only
                    // onActionFailed runs, with the cloud code.
                    if (retCode == 0) {
                        cloudDeviceActionListener.onActionComplete(0);
                        Bundle data = new Bundle();
                        data.putString("ACTION", "SERVICE_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(data);
                    } else cloudDeviceActionListener.onActionFailed(retCode);
                }
            }
        });
    }
    //endregion

    //region createAndActivateService
    void createAndActivateService( final Activity context ) {
        // Passes the whole device to the cloud manager rather than the QR string; on success,
        // completion is followed by onActionRequested with ACTION "SERVICE_CREATED_AND_ACTIVATED".
        UCFCloudManager.getInstance(context).createAndActivateService( this, new ICloudManagerListener() {

            @Override
            public void onCreateAndActivateServiceResult(int retCode) {

                Log.d("[UCFDeviceBase] Create and activate service result ", retCode);

                if( cloudDeviceActionListener != null ) {
                    if( retCode == 0 ) {

                        cloudDeviceActionListener.onActionComplete(0);

                        Bundle data = new Bundle();
                        data.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(data);
                    } else cloudDeviceActionListener.onActionFailed(retCode);
                }
            }

        });
    }
    //endregion

    public void getChannelSharingToken( final Activity context, String srv_name, ICloudDeviceActionListener deviceActionListener) {
        // Requests a sharing token for the named service and keeps it as this device's token.
        cloudDeviceActionListener= deviceActionListener;
        UCFCloudManager.getInstance(context).getServiceSharingToken(srv_name, new ICloudManagerListener() {
            @Override
            public void onGetServiceSharingTokenResult(int retCode, String _channel_token) {
                Log.d("[UCFDeviceBase] Get service sharing token result ", retCode);
                if (cloudDeviceActionListener != null) {
                    if ( retCode == 0 ) {
                        // Replaces the token read from the QR code, so getToken returns the
                        // sharing token from then on.
                        deviceToken= _channel_token;
                        cloudDeviceActionListener.onActionComplete(0);
                    } else cloudDeviceActionListener.onActionFailed(retCode);
                }
            }
        });
    }

    /**
     * Builds the device subclass named by the type in a QR code and loads its identity from that
     * code.
     */
    public static UCFDevice convertToDevice(String qrCode) {
        UCFQRCode ucfQrCode = new UCFQRCode(qrCode);
        // Parsing happens twice, here only to read the type and then again inside
        // setScannedQRCode.
        UCFDevice ucfDev = convertToDevice( ucfQrCode.getDeviceType() );
        // The fallback base instance is returned without QR data, so callers should check isValid
        // on the result.
        if (ucfDev != null && ucfDev.isValid()) ucfDev.setScannedQRCode(qrCode);
        return ucfDev;
    }

    /**
     * Maps a device type to a new instance of its subclass, each case creating a fresh object.
     */
    public static UCFDevice convertToDevice(EDeviceType deviceType) {

        UCFDevice ucfDev = null;
        switch (deviceType) {
            case CFW_XXXX_58:
                ucfDev = new UCFDeviceXXXX_58();
                break;
            case CFW_1XXX_58A:
                ucfDev = new UCFDevice1XXX_58A();
                break;
            case CFW_1060:
                ucfDev = new UCFDevice1060();
                break;
            case CFW_1083_83:
                ucfDev = new UCFDevice1083_83();
                break;
            case CFW_75401:
                ucfDev = new UCFDevice75401();
                break;
            case CFW_75402:
                ucfDev = new UCFDevice75402();
                break;
            case CFW_75403:
                ucfDev = new UCFDevice75403();
                break;
            case CFW_75404:
                ucfDev = new UCFDevice75404();
                break;
            case CFW_75405:
                ucfDev = new UCFDevice75405();
                break;
            case CFW_75406:
                ucfDev = new UCFDevice75406();
                break;
            case CFW_1720_1:
                ucfDev = new UCFDevice1720_1();
                break;
            case CFW_1723_98:
                ucfDev = new UCFDevice1723_98();
                break;
            case CFW_1760_15:
                ucfDev = new UCFDevice1760_15();
                break;
            case CFW_1760_16:
                ucfDev = new UCFDevice1760_16();
                break;
            case CFW_1760_18:
                ucfDev = new UCFDevice1760_18();
                break;
            case CFW_1760_19:
                ucfDev = new UCFDevice1760_19();
                break;
            case CFW_12050250:
                ucfDev = new UCFDevice12050250();
                break;
            case CFW_1760_31:
                ucfDev = new UCFDevice1760_31();
                break;
            case CFW_1760_32:
                ucfDev = new UCFDevice1760_32();
                break;
            case CFW_1760_33:
                ucfDev = new UCFDevice1760_33();
                break;
            // Any type without a case here, UNDEFINED included, gets a base UCFDevice whose
            // isValid is false.
            default:
                ucfDev = new UCFDevice();
                break;
        }

        return ucfDev;
    }

}
