/*
 * Checks the 1760 device classes on top of the signed-in base: which QR device types each class
 * accepts, the order of wizard steps each returns, and how channel info, SIP-account creation and
 * service activation report through an ICloudDeviceActionListener. Recorder turns each callback
 * into a string in call order, so a test can compare the whole sequence at once. Asynchronous
 * calls are awaited until a complete or failed event has been recorded.
 */
package it.norbero.callforwarding_sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UCFDevice1760_1XTest extends SignedInApp {

    /** Records what a device action reports, in order. */
    static class Recorder implements ICloudDeviceActionListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onActionRequested(Bundle data) {
            // A request carries either an ACTION key or the installation name, and whichever is
            // present is recorded.
            events.add("requested:" + (data.containsKey("ACTION") ? data.getString("ACTION") : data.getString("device_installation_name")));
        }

        @Override
        public void onActionComplete(int code) {
            events.add("complete:" + code);
        }

        @Override
        public void onActionFailed(int code) {
            events.add("failed:" + code);
        }

        boolean ended() {
            // True as soon as any complete or failed event is recorded, even if more events
            // follow; activation therefore waits for two events instead.
            return events.stream().anyMatch(e -> e.startsWith("complete") || e.startsWith("failed"));
        }
    }

    private static String qr(String type) {
        // Swaps the type inside QR_UID1, so it changes the code only when QR_UID1 contains
        // "1760/16".
        return QR_UID1.replace("1760/16", type);
    }

    @Test
    public void acceptsOnlyItsOwnQRCodeTypes() {
        // The 12050250 class accepts all five 1760/1X types and takes on the type it scanned.
        for (String type : new String[]{"1760/15", "1760/16", "1760/18", "1760/19", "12050250"}) {
            UCFDevice1760_1X device = new UCFDevice12050250();
            assertEquals(UCFDevice.UCFDeviceRetValue.NO_ERROR, device.setScannedQRCode(qr(type)));
            assertEquals(type, device.getDeviceType().toString());
        }
        UCFDevice1760_1X device = new UCFDevice12050250();
        // A rejected code leaves the type at the class's own CFW_12050250.
        assertEquals(UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE, device.setScannedQRCode(qr("1760/31")));
        assertEquals(EDeviceType.CFW_12050250, device.getDeviceType());

        UCFDevice1760_3X device3x = new UCFDevice1760_31();
        assertEquals(UCFDevice.UCFDeviceRetValue.NO_ERROR, device3x.setScannedQRCode(qr("1760/33")));
        assertEquals(EDeviceType.CFW_1760_33, device3x.getDeviceType());
        // A rejected 1760/16 keeps the 1760/33 taken from the earlier scan.
        assertEquals(UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE, device3x.setScannedQRCode(qr("1760/16")));
        assertEquals(EDeviceType.CFW_1760_33, device3x.getDeviceType());
    }

    private static List<EDviceConfigurationStep> walk(UCFDevice device, Bundle connection) {
        List<EDviceConfigurationStep> steps = new ArrayList<>();
        EDviceConfigurationStep step = EDviceConfigurationStep.choice_of_device;
        // Asks for the next step until unknown; the connection bundle is passed only at
        // choose_connection_type, and the final unknown is part of the result. The loop never ends
        // for a device that never returns unknown.
        while (step != EDviceConfigurationStep.unknown) {
            step = device.getnextWizardStep(step, step == EDviceConfigurationStep.choose_connection_type ? connection : null);
            steps.add(step);
        }
        return steps;
    }

    @Test
    public void wizardOrder() {
        Bundle eth = new Bundle();
        eth.putBoolean("isEth", true);
        // A wired 12050250 walk gives 12 entries, counting the final unknown.
        List<EDviceConfigurationStep> wired = walk(new UCFDevice12050250(), eth);
        assertEquals("[info_sub1, info_sub2, info_sub3, scan_qr_code, enter_device_installation_name, connect_to_device_hotspot, "
                + "choose_connection_type, ip_routing_options, select_video_quality, send_config_to_device, configuration_successful, unknown]",
                wired.toString());
        // With a null bundle the 1760/31 is treated as non-wired and adds the WiFi-off step: 13
        // entries, one more than wired.
        List<EDviceConfigurationStep> wifi = walk(new UCFDevice1760_31(), null);
        assertTrue(wifi.contains(EDviceConfigurationStep.switch_off_wifi_connection_interval));
        assertEquals(wired.size() + 1, wifi.size());
        // The 1083/83 offers no wizard: its first step is already unknown.
        assertEquals(EDviceConfigurationStep.unknown, new UCFDevice1083_83().getnextWizardStep(EDviceConfigurationStep.choice_of_device, null));
        // The final step maps to page "14", the CFWizardStep14 screen.
        assertEquals("14", EDviceConfigurationStep.configuration_successful.getPage());
    }

    @Test
    public void storedChannelInfoWaitsForRegistration() {
        start(SEED);
        loginAnna();
        getServices();
        UCFDevice1760_1X device = new UCFDevice1760_16();
        device.setDeviceUID("UID1");
        device.setChannel(1);
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        Recorder recorder = new Recorder();
        device.setChannelInfo(activity, "Anna", "", recorder);
        // While registration is only in progress, nothing is reported; completion comes after the
        // Ok status.
        device.onRegistrationChanged(ERegistrationStatus.Progress);
        await(() -> true);
        assertTrue(recorder.events.isEmpty());

        device.onRegistrationChanged(ERegistrationStatus.Ok);
        await(recorder::ended);
        assertEquals("[complete:0]", recorder.events.toString());

        Recorder noService = new Recorder();
        // No service exists for channel 7, so failed:22 is reported right away, without waiting.
        device.setChannel(7);
        device.setChannelInfo(activity, "Anna", "", noService);
        assertEquals("[failed:22]", noService.events.toString());
    }

    private Recorder createSipAccounts(UCFDevice1760_1X device, String qrCode) {
        Recorder recorder = new Recorder();
        device.createSipAccounts(app, qrCode, recorder);
        await(recorder::ended);
        return recorder;
    }

    @Test
    public void createSipAccountsReportsTheNameStoresTheAccountsAndMasterSharingTurnsAssociationOff() {
        start(SEED);
        loginAnna();
        UCFDevice1760_1X device = new UCFDevice1760_16();
        device.setScannedQRCode(QR_UID1);

        // Creation first reports the installation name as a request, then completes with 0, and
        // enables post-configuration association.
        Recorder recorder = createSipAccounts(device, QR_UID1);
        assertEquals("[requested:Via Roma 1, complete:0]", recorder.events.toString());
        assertTrue(device.isPostConfigurationAssociationEnabled());
        UCFDeviceTestManager testManager = UCFDeviceTestManager.getInstance();
        UCFDeviceInstallerData data = testManager.getDeviceInstallerData();
        assertEquals("UID1", testManager.getDeviceUID());
        assertEquals("00:11:22:33:44:55", data.getDeviceMacAddress());
        assertEquals(EDeviceType.CFW_1760_16, data.getDeviceType());
        assertEquals("Via Roma 1", testManager.getDeviceInstallationName());
        // Index -1 yields the device's own SIP account; index 2 yields channel 2's.
        assertEquals("dev-UID1", data.extractSipCredentialsFromList(-1).getUsername());
        assertEquals("UID1-ch2", data.extractSipCredentialsFromList(2).getUsername());

        Recorder activation = new Recorder();
        // Activation completes first and then requests SERVICE_CREATED_AND_ACTIVATED, so the wait
        // counts two events.
        device.activateService(Robolectric.buildActivity(Activity.class).get(), false, activation);
        await(() -> activation.events.size() == 2);
        assertEquals("[complete:0, requested:SERVICE_CREATED_AND_ACTIVATED]", activation.events.toString());
        assertEquals("Via Roma 1", device.getServiceName());
        getServices();
        assertEquals("Via Roma 1", UCFServiceManager.getInstance().getServiceByChannelNumber(
                it.norbero.callforwarding_sdk.models.UCFService.Type.SER_1760_16, "UID1", 2).getName());

        // A second creation, after the service was activated, turns association off.
        assertEquals("[requested:Via Roma 1, complete:0]", createSipAccounts(device, QR_UID1).events.toString());
        assertFalse(device.isPostConfigurationAssociationEnabled());
        // Without a listener a refused request ends quietly (its answer comes before the next one's).
        new UCFDevice1760_16().createSipAccounts(app, "not a qr code", null);
        UCFDevice1760_1X notFound = new UCFDevice1760_16();
        // A code with an unknown uid and MAC address, used to start an activation with no
        // listener.
        notFound.setScannedQRCode(QR_UID1.replace("UID1", "NONE").replace("00:11", "FF:FF"));
        notFound.activateService(Robolectric.buildActivity(Activity.class).get(), false, null);
        // An unparsable code fails with 1014, and an unknown device fails with 22.
        assertEquals("[failed:1014]", createSipAccounts(device, "not a qr code").events.toString());
        assertEquals("[failed:22]", createSipAccounts(device, QR_UID1.replace("UID1", "NONE").replace("00:11", "FF:FF")).events.toString());
    }
}
