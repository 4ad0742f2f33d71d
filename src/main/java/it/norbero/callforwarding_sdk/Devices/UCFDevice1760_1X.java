/*
 * Drives the cloud setup of a 1760-family call-forwarding device and answers the per-model
 * questions the base device class asks. Setup starts at createSipAccounts, which chains three
 * asynchronous cloud calls (device status, channel info, 2Voice SIP account creation) and reports
 * each outcome to the listener kept in the shared cloudDeviceActionListener field. Every public
 * entry point that takes a listener overwrites that field, so callbacks of an earlier chain still
 * in flight go to the newest listener. A channel name set before SIP registration is Ok is parked
 * in cmdSetChannelInfoData and sent from onRegistrationChanged once registration reaches Ok. The
 * remaining overrides fix the wizard step order, firmware-upgrade rules, QR code handling and the
 * cloud and protocol choices for this model.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeRequest;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EChannelRelationship;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.net.URL;

public class UCFDevice1760_1X extends UCFDevice {

    // variabili temporanee per la memorizzazione del nome del canale
    // in caso di dispositivi non ancora registrati
    protected channelInfoStored cmdSetChannelInfoData = null;


    /**
     * Holds the arguments of one setChannelInfo call, including the caller's context and listener,
     * so the request can be replayed unchanged later; only one is kept at a time, and a second
     * call made before registration replaces the first.
     */
    public static class channelInfoStored
    {
        public Context ctx;
        public String serviceId = null;
        public String name = null;
        public String description = null;
        public ICloudDeviceActionListener deviceActionListener = null;

        public channelInfoStored(Context ctx_, String serviceId_, String name_, String description_, ICloudDeviceActionListener deviceActionListener_)
        {
            ctx = ctx_;
            serviceId = serviceId_;
            name = name_;
            description = description_;
            deviceActionListener = deviceActionListener_;
        }
    }


    /**
     * The type passed in is only the starting value; setScannedQRCode may later replace it with
     * the type read from the QR code.
     */
    public UCFDevice1760_1X(EDeviceType deviceType_){
        super(deviceType_);

        /**
         * Il dispositivo richiede l'invio di un messaggio per avviare il polling degli allarmi
         */
        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);

        // The four message kinds (missed-call image, missed-call list, alarms, available contacts)
        // are combined into one mask with bitwise OR and added in a single call.
        addCapability(CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED | CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED
                | CAP_GET_ALARMS_REQ_MSG_SUPPORTED | CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED);

    }

    @Override
    public boolean isWifiOnly(String deviceMacAddress)
    {
        // The MAC address argument is ignored, so every device of this class is reported as Wi-Fi
        // only.
        return true;
    }

    @Override
    public void createSipAccounts(Context ctx, String qrCode, ICloudDeviceActionListener listenerDone) {
        // The listener is stored in the shared field before the chain starts, because each of the
        // three asynchronous steps reads it from there rather than receiving it as a parameter.
        cloudDeviceActionListener = listenerDone;
        getDeviceStatusByQRCode(ctx, qrCode);
    }


    /**
     * First step of account creation. On result 0 it first hands the device's public name to the
     * listener as "device_installation_name" through onActionRequested, then moves on to the
     * channel lookup; any other result ends the chain with onActionFailed carrying that code.
     */
    private void getDeviceStatusByQRCode(Context ctx, String qrCode)
    {
        UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), qrCode, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int retValue, EDeviceStatus deviceStatus, String devicePublicName, boolean volumePluggedIn) {
                Log.d("[UCFDevice1760_16] get device status result ", retValue);
                if(retValue == 0) {
                    if(cloudDeviceActionListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("device_installation_name", devicePublicName);
                        cloudDeviceActionListener.onActionRequested(bundle);
                    }
                    // The chain goes on even when no listener is set; only the reporting is
                    // skipped.
                    getChannelInfoByQRCode(ctx, qrCode, devicePublicName);
                }
                else if(cloudDeviceActionListener != null) {
                    cloudDeviceActionListener.onActionFailed(retValue);
                }
            }
        });
    }

    /**
     * Second step. Here the whole body sits inside the listener null check, so with no listener
     * the chain stops without any callback. Results 0 and 35 both go on to SIP account creation;
     * any other code is passed to onActionFailed.
     */
    private void getChannelInfoByQRCode(Context ctx, String qrCode, String devicePublicName)
    {
        UCFCloudManager.getInstance(ctx).getChannelInfoByQRCode(getDeviceType(), qrCode, new ICloudManagerListener() {
            @Override
            public void onGetChannelInfoResult(int retValue, boolean masterSharing, EChannelRelationship channelRelationship, boolean volumePluggedIn) {
                Log.d("[UCFDevice1760_16] get channel info result ", retValue);
                if(cloudDeviceActionListener != null) {
                    // anche il codice 35 viene trattato come esito positivo
                    if(retValue == 0 || retValue == 35)
                    {
                        // Both branches create the accounts and differ only in the flag: a shared
                        // channel turns automatic post-configuration association off, a non-shared
                        // one turns it on.
                        if (masterSharing) // condiviso?
                        {
                            // disabilito l'aggiunta automatica servizio della business app
                            setPostConfigurationAssociationEnabled(false);
                            create2VoiceSipAccounts(ctx, devicePublicName);
                        } else
                        {
                            setPostConfigurationAssociationEnabled(true);
                            create2VoiceSipAccounts(ctx, devicePublicName);
                        }
                    }
                    else
                    {
                        cloudDeviceActionListener.onActionFailed(retValue);
                    }
                }
            }
        });
    }


    /**
     * Last step. On result 0 the installation name is stored on both the test manager and this
     * device, then onActionComplete(0) is sent; otherwise onActionFailed gets the code. As in the
     * previous step, nothing runs when the listener is null.
     */
    private void create2VoiceSipAccounts(Context ctx, String devicePublicName)
    {
        UCFCloudManager.getInstance(ctx).create2VoiceSipAccounts(this, new ICloudManagerListener() {
            @Override
            public void onCreate2VoiceSipAccountsResult(int retValue) {
                Log.d("[UCFDevice1760_16] account creation result ", retValue);
                if(cloudDeviceActionListener != null) {
                    if (retValue == 0) {
                        // memorizziamo qui la device installation info
                        if(extendedConfigurationEnabled() == false) {
                            // extendedConfigurationEnabled returns false in this class, so unless
                            // a subclass overrides it the name is saved here on every successful
                            // creation.
                            UCFDeviceTestManager.getInstance().setDeviceInstallationName(devicePublicName);
                            setDeviceInstallationName(devicePublicName);
                        }
                        cloudDeviceActionListener.onActionComplete(retValue);
                    }
                    else
                    {
                        cloudDeviceActionListener.onActionFailed(retValue);
                    }
                }
            }
        });
    }


    /**
     * Renames the channel through the cloud. The service is found by device UID and channel
     * number; with no such service the listener gets failure code 22. When registration is Ok the
     * call goes out now; otherwise the request is parked and sent from onRegistrationChanged, and
     * the listener hears nothing until then.
     */
    @Override
    public void setChannelInfo(Context ctx, String channelName, String channelDescription, ICloudDeviceActionListener listenerDone)
    {
        cloudDeviceActionListener = listenerDone;

        UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_1760_16, getDeviceUID(), getChannel());
        if(service != null)// dovrebbe esistere sempre
        {
            // Only Ok sends immediately; any other status, including an error state, takes the
            // deferred path.
            if (getRegistrationStatus() == ERegistrationStatus.Ok)
            {
                UCFCloudManager.getInstance(ctx).setChannelInfo(service.getId(), channelName, channelDescription, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int retValue) {
                        Log.d("[UCFDevice1760_16] set channel info result ", retValue);
                        if(cloudDeviceActionListener != null) {
                            if (retValue == 0) {
                                cloudDeviceActionListener.onActionComplete(retValue);
                            } else {
                                cloudDeviceActionListener.onActionFailed(retValue);
                            }
                        }
                    }
                });
            }
            else
            {
                // memorizzo le informazioni del canale
                // per poterle comunque inviare non appena lo stato
                // del dispositivo associato a questo canale sarà disponibile
                cmdSetChannelInfoData = new channelInfoStored(ctx, service.getId(), channelName, channelDescription, listenerDone);
            }
        }
        else {
            if (cloudDeviceActionListener != null) {
                cloudDeviceActionListener.onActionFailed(22);
            }
        }
    }

    /**
     * Maps each wizard step to the next. Starting at choice_of_device the path is info_sub1,
     * info_sub2, info_sub3, scan_qr_code, enter_device_installation_name,
     * connect_to_device_hotspot, choose_connection_type, then ip_routing_options,
     * select_video_quality, send_config_to_device, configuration_successful and finally unknown.
     * Steps with no case here also give unknown, the starting value.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle params)
    {
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;

        switch (currentStep)
        {
            case choice_of_device: // scelta del dispositivo
                nextStep = EDviceConfigurationStep.info_sub1;
                break;

            case info_sub1: //info
                nextStep = EDviceConfigurationStep.info_sub2;
                break;

            case info_sub2: //info
                nextStep = EDviceConfigurationStep.info_sub3;
                break;

            case info_sub3: //info
                nextStep = EDviceConfigurationStep.scan_qr_code;
                break;

            case scan_qr_code: // scan qr code
                nextStep = EDviceConfigurationStep.enter_device_installation_name;
                break;

            // Both steps share a target, so either entry point rejoins the main path at the
            // hotspot step.
            case enter_device_installation_name: //public device name
            case check_device_configuration_status:
                nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                break;

            case connect_to_device_hotspot: // connessione all'hotspot
            case enter_device_name: //device public name
                nextStep = EDviceConfigurationStep.choose_connection_type;
                break;

            case choose_connection_type: // interfaccia di rete
                nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // Only an explicit true under "isEth" picks Ethernet; a missing key, false or a
                // null bundle keeps the Wi-Fi step. Example: a bundle with isEth=true goes
                // straight to ip_routing_options and skips switch_off_wifi_connection_interval,
                // while an empty bundle goes to switch_off_wifi_connection_interval, which then
                // also leads to ip_routing_options.
                if(params != null && params.containsKey("isEth") && params.getBoolean("isEth") == true )
                {
                    nextStep  = EDviceConfigurationStep.ip_routing_options;
                }
                break;

            case switch_off_wifi_connection_interval:
                nextStep = EDviceConfigurationStep.ip_routing_options;
                break;

            case ip_routing_options:
                nextStep = EDviceConfigurationStep.select_video_quality;

                break;

            // The path from choice_of_device never yields alarm_trigger_message, so this pair
            // (alarm_trigger_message, then other_config) is followed only when a caller passes one
            // of them in; both end at send_config_to_device.
            case alarm_trigger_message:
                nextStep = EDviceConfigurationStep.other_config;
                break;

            case select_video_quality:
            case other_config:
                nextStep = EDviceConfigurationStep.send_config_to_device;
                break;

            case send_config_to_device:
                nextStep = EDviceConfigurationStep.configuration_successful;
                break;

            case configuration_successful:
            case unknown:
                nextStep = EDviceConfigurationStep.unknown;
                break;
        }

        return nextStep;
    }

    @Override
    public boolean closeQrCodeBeforeContinue()
    {
        // Returns true when the scanned QR code carries no token, telling the wizard to close the
        // scanner before going on.
        return (getUCFQRCode().hasToken() == false);
    }

    @Override
    public UCFDevice.EFWUpgradeMode fwUpgradeAvailable(){
        // Upgrades are offered only when a QR code is present and reports low-power mode off; a
        // missing QR code therefore also yields UNAVAILABLE_LOW_POWER_MODE.
        UCFDevice.EFWUpgradeMode retValue = UCFDevice.EFWUpgradeMode.UNAVAILABLE_LOW_POWER_MODE;
        if(this.getUCFQRCode() != null) {
            if (!this.getUCFQRCode().getLowPowerEnabled()) {
                retValue = UCFDevice.EFWUpgradeMode.AVAILABLE;
            }
        }
        return retValue;
    }


    /**
     * Any device status is accepted as fit for an upgrade.
     */
    @Override
    public boolean fwUpgradeCheckStatus(EDeviceStatus deviceStatus){ return true; }


    /**
     * Sends a leave-maintenance request through the maintenance service on channel 0, addressed to
     * that service's outgoing SIP username and carrying the app instance's full SIP username.
     */
    @Override
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener listener )
    {
        boolean sendingFailed = false;

        UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, getDeviceUID(),0);
        if(service!= null && service.areOutSipCredentialsAvailable()) {
            UCFMessageLeaveMaintenanceModeRequest message = new UCFMessageLeaveMaintenanceModeRequest(service,
                    UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), listener);
            if (UCFManager.getInstance().sendMessage(message, service.getOutSipCredentials().getUsername()) == false) {
                sendingFailed = true;
            }
        }
        else
        {
            sendingFailed = true;
        }

        // The listener is told at once: OK means only that sendMessage accepted the message, not
        // that the device answered; ERROR covers a missing service, missing outgoing credentials
        // or a refused send. The message argument is null and the bundle empty.
        if(listener != null) {
            listener.onResult(null, (sendingFailed == true) ? UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR : UCFMessageBase.UCFMessageBaseListener.ResultType.OK, new Bundle());
        }

    }



    /**
     * Acts only when the status really changes, so repeated reports of the same status are
     * ignored. On a change to Ok, a parked setChannelInfo request is replayed with its own
     * context, service ID and listener, and that listener also becomes the shared one that
     * receives its result.
     */
    @Override
    public void onRegistrationChanged(ERegistrationStatus registrationStatus) {
        if (getRegistrationStatus() != registrationStatus)
        {
            setRegistrationStatus(registrationStatus);
            if (getRegistrationStatus() == ERegistrationStatus.Ok)
            {
                if(cmdSetChannelInfoData != null)
                {
                    // la registrazione è ok quindi possiamo inviare il setChannelInfo memorizzato
                    cloudDeviceActionListener = cmdSetChannelInfoData.deviceActionListener;
                    UCFCloudManager.getInstance(cmdSetChannelInfoData.ctx).setChannelInfo(cmdSetChannelInfoData.serviceId, cmdSetChannelInfoData.name, cmdSetChannelInfoData.description, new ICloudManagerListener() {
                        @Override
                        public void onSetChannelInfoResult(int retValue) {
                            Log.d("[UCFDevice1760_16] set channel info result ", retValue);
                            if(cloudDeviceActionListener != null) {
                                if (retValue == 0) {
                                    cloudDeviceActionListener.onActionComplete(retValue);
                                } else {
                                    cloudDeviceActionListener.onActionFailed(retValue);
                                }
                            }
                        }
                    });
                    // Cleared as soon as the call is issued, not when its result arrives, so a
                    // later change back to Ok does not send the same request again.
                    cmdSetChannelInfoData = null;
                }
            }
        }
    }



    @Override
    public UCFDevice.EManagementType deviceStatusManagementType()
    {
        return UCFDevice.EManagementType.LOCAL;
    }

    @Override
    public boolean deviceConfiguredFlagRequested(){ return true; }

    @Override
    public boolean shareDeviceInstallationInfo(){ return false; }

    @Override
    public boolean extendedConfigurationEnabled()
    {
        return false;
    }


    @Override
    public CloudType getCloudType()
    {
        return CloudType._2Voice;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol()
    {
        return EDevConfigurationProtocol.CFWBC;
    }


    /**
     * With backgroundService true the work is handed to the one-argument activateService.
     * Otherwise, if a QR code was scanned, the device status is fetched again, the returned SIP
     * account name becomes the service name, and master sharing is set for this device and
     * channel; with no QR code nothing happens and the listener is not called.
     */
    @Override
    public void activateService(Activity activity, boolean backgroundService, ICloudDeviceActionListener listenerDone)
    {
        cloudDeviceActionListener = listenerDone;

        if(backgroundService == true)
        {
            activateService(activity);
        } else if(getUCFQRCode() != null)
        {
            UCFCloudManager.getInstance(activity).getDeviceStatusByQRCode(getDeviceType(), getScannedQRCode(), new ICloudManagerListener() {
                @Override
                public void onGetDeviceStatusResult(int retValue, EDeviceStatus deviceStatus, String sipAccountname, boolean volumePluggedIn) {
                    if(retValue == 0) {
                        setServiceName(sipAccountname);
                        UCFCloudManager.getInstance(activity).setMasterSharing(getDeviceUID(), getChannel(), sipAccountname, new ICloudManagerListener() {
                            @Override
                            public void onSetMasterSharingResult(int retValue) {
                                Log.d("[UCFDevice1760_16] set master sharing service result ", retValue);
                                if(cloudDeviceActionListener != null) {
                                    // On success the listener gets onActionComplete(0) first and
                                    // then an onActionRequested bundle whose ACTION is
                                    // SERVICE_CREATED_AND_ACTIVATED, in that order; a failed
                                    // status lookup or failed sharing call reports its code
                                    // through onActionFailed.
                                    if (retValue == 0) {
                                        cloudDeviceActionListener.onActionComplete(retValue);
                                        Bundle replyBundle = new Bundle();
                                        replyBundle.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                                        cloudDeviceActionListener.onActionRequested(replyBundle);
                                    } else {
                                        cloudDeviceActionListener.onActionFailed(retValue);
                                    }
                                }
                            }
                        });
                    }
                    else if(cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionFailed(retValue);
                    }
                }
            });
        }
    }


    @Override
    public boolean isQrCodeExpired(){
        // QR codes for this device are never treated as expired.
        return false;
    }

    @Override
    public UCFDeviceRetValue setScannedQRCode(String content){
        // The base class parses the content first, and only a successful parse has its decoded
        // type checked. The five listed types replace this device's type, so a code from a sibling
        // model retargets the same object; any other type gives ERROR_UNKNOWN_DEVICE_TYPE.
        UCFDeviceRetValue retValue = super.setScannedQRCode(content);

        if(retValue == UCFDeviceRetValue.NO_ERROR)
        {
            // controllo se il qr code proviene da un dispositivo corretto
            EDeviceType newDeviceType = qrCode.getDeviceType();
            switch(newDeviceType)
            {
                case CFW_1760_15:
                case CFW_1760_16:
                case CFW_1760_18:
                case CFW_1760_19:
                case CFW_12050250:
                    device_type = newDeviceType;
                    break;

                default:
                    retValue = UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE;
                    break;
            }

        }
        return retValue;
    }

    @Override
    public URL getRequestedManifestUrl()
    {
        // The manifest URL follows the current device type, so it changes once setScannedQRCode
        // switches the type.
        return makeManifestUrl(getDeviceType());
    }

}
