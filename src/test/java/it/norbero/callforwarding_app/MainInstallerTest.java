/*
 * Drives Main through the installer's post-installation test: association after the wizard's cloud
 * calls, the test-mode banner after an app restart, and the firmware upgrade banner. The scenarios
 * share singletons: UCFDeviceTestManager, the device selected in InstallationMaintenance,
 * UCFServiceManager and UCFCloudManager. Each test therefore sets the device and cloud state it
 * needs before it acts. It then checks the dialog message, the activity started last and the test
 * manager's status.
 */
package it.norbero.callforwarding_app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenanceTest;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallerTestBase;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgradeExecution;
import it.norbero.callforwarding_app.settings.servicemanagement.services.ServiceSharingToken;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class MainInstallerTest extends InstallerTestBase {

    /**
     * Each call creates a new Main through the full setup lifecycle and settles before returning
     * it. Callers that need two instances, like association, call it twice.
     */
    private static ActivityController<Main> main() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        settle();
        return c;
    }

    private static UCFDeviceTestManager test() {
        return UCFDeviceTestManager.getInstance();
    }

    /** A 1760 device set up by the wizard's cloud calls: Main starts its test and opens Main again, which asks how to associate. */
    private ActivityController<Main> association(String uid, boolean lowpower) {
        // The selected device is a 12050250 whose scanned QR code describes a 1760/16 with the
        // given UID and low-power flag. Only a successful createSipAccounts callback marks the
        // test manager configured, and that is the state the next Main acts on.
        UCFDevice dev = InstallationMaintenance.setDevice(EDeviceType.CFW_12050250);
        dev.setScannedQRCode(qr("1760/16", uid, "local", lowpower));
        dev.createSipAccounts(app, dev.getScannedQRCode(), new ICloudDeviceActionListener() {
            public void onActionComplete(int r) { test().setDeviceConfigured(true); }
            public void onActionFailed(int r) { }
        });
        settle();
        // The first Main is paused once started. The assertions show it activated the test on the
        // device's call test channel and started Main again.
        main().pause();
        assertTrue(test().isActivated() && test().getSelectedChannelNumber() == dev.getCallTestChannel());
        assertEquals(Main.class.getName(), started());
        // The second Main shows the association question. It is returned so that callers can
        // answer its dialog.
        ActivityController<Main> again = main();
        assertEquals(text(R.string.post_configuration_association_disclaimer), dialogMessage());
        return again;
    }

    @Test
    public void ownAssociationWritesTheLowPowerFlagAndActivatesTheService() {
        association("UID3", true);
        // The negative button picks the installer's own association. Low power was requested, and
        // the service found for UID3 carries channel flags 1.
        answer(BUTTON_NEGATIVE);
        settle(() -> UCFServiceManager.getInstance().getServiceByMacAddressOrUid("UID3", null, 1) != null, 5000);
        // After association the device is out of maintenance and the test manager is back to IDLE.
        assertFalse(devices.device("UID3").isInMaintenance());
        assertEquals(1, UCFServiceManager.getInstance().getServiceByMacAddressOrUid("UID3", null, 1).getChannelFlags());
        assertEquals(UCFDeviceTestManager.Status.IDLE, test().getStatus());
    }

    @Test
    public void otherAssociationShowsTheSharingTokenOnce() {
        ActivityController<Main> c = association("UID1", false);
        // The neutral button associates the device to another user. Main opens ServiceSharingToken
        // with a token beginning "share-".
        answer(BUTTON_NEUTRAL);
        Intent token = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceSharingToken.class.getName(), token.getComponent().getClassName());
        assertTrue(token.getStringExtra("sharing_token").startsWith("share-"));
        // A pause and resume starts nothing new, so the token screen is shown only once.
        c.pause().resume();
        settle();
        assertNull(started());
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsWarnedAbout() {
        association("UID1", false);
        // Unregistering the UID1 core from the server makes the device unreachable. After 10 s of
        // idling, the positive answer ends in cannot-contact plus the retry-associate text.
        devices.server().unregister(devices.device("UID1").getCore());
        answer(BUTTON_POSITIVE);
        idleFor(10000);
        assertEquals(text(R.string.settings_post_installation_cannot_contact_remote_device) + " " + text(R.string.settings_post_installation_retry_associate), dialogMessage());
        answer(BUTTON_POSITIVE);
        assertEquals(UCFDeviceTestManager.Status.IDLE, test().getStatus());
    }

    /** A test activated before the app restarts, which restores the stored installer data: Main shows the banner. */
    private Main restarted() {
        // The test is activated on channel 1, the manager is destroyed and the application's
        // onCreate runs again. The banner shows the installation name and channel "1", so both
        // come from what the app restored.
        InstallationMaintenanceTest.configure();
        test().activate(1, false);
        test().destroy();
        app.onCreate();
        Main main = main().get();
        assertEquals(text(R.string.home_test_mode, "Casa Rossi", "1"), ((TextView) main.findViewById(R.id.tv_test_mode)).getText().toString());
        return main;
    }

    @Test
    public void bannerCompletesTheTestAndOffersTheShareText() {
        Main main = restarted();
        // A negative answer to completion shows the not-complete message. A positive one, after
        // 100 ms, asks whether to share.
        click(main, R.id.button_complete_test);
        answer(BUTTON_NEGATIVE);
        assertEquals(text(R.string.settings_post_installation_test_not_complete), dialogMessage());
        click(main, R.id.button_complete_test);
        answer(BUTTON_POSITIVE);
        idleFor(100);
        assertEquals(text(R.string.settings_post_installation_test_question_share), dialogMessage());
        answer(BUTTON_POSITIVE);
        // The started activity wraps the share intent in EXTRA_INTENT. Its text contains the
        // installation name.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Casa Rossi"));
        assertEquals(UCFDeviceTestManager.Status.IDLE, test().getStatus());
    }

    @Test
    public void aDeviceWithoutItsQRCodeEndsTheTestAndItsProgress() {
        Main main = restarted();
        // The device is replaced with a 1760/16 that has no scanned QR code. Completing then
        // deactivates the test.
        InstallationMaintenance.setDevice(EDeviceType.CFW_1760_16).setDeviceUID("UID1");
        click(main, R.id.button_complete_test);
        answer(BUTTON_POSITIVE);
        settle(() -> !test().isActivated(), 5000);
        // Only plain Dialog instances count here, so alert dialogs do not fail the check.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.getClass() == Dialog.class));
    }

    @Test
    public void bannerShowsSuspensionTimeoutAndServerErrors() {
        // A WORKING cloud status for UID1 before the restart makes Main report the test suspended
        // and reset to IDLE.
        UCFCloudManager.getInstance(app).setDeviceStatus("UID1", "WORKING", null);
        restarted();
        assertEquals(text(R.string.settings_post_installation_test_suspended), dialogMessage());
        assertEquals(UCFDeviceTestManager.Status.IDLE, test().getStatus());

        UCFCloudManager.getInstance(app).setDeviceStatus("UID1", "MAINTENANCE", null);
        Main main = restarted();
        // The selected device comes from the restored installer data, so completion targets UID1.
        // With its core unregistered, the negative answer yields only the cannot-contact text,
        // without the retry part shown during association.
        InstallationMaintenance.setDevice(test().getDeviceInstallerData().getDevice());
        devices.server().unregister(devices.device("UID1").getCore());
        click(main, R.id.button_complete_test);
        answer(BUTTON_NEGATIVE);
        idleFor(10000);
        assertEquals(text(R.string.settings_post_installation_cannot_contact_remote_device), dialogMessage());

        // With a 1083/83 device and the cloud server set to DEAD, a positive answer fails with
        // server-not-reachable.
        InstallationMaintenance.setDevice(EDeviceType.CFW_1083_83);
        UCFCustoms.getInstance().setCloudServer(DEAD);
        click(main, R.id.button_complete_test);
        answer(BUTTON_POSITIVE);
        assertEquals(text(R.string.wizard_error_server_not_reachable), dialogMessage());
    }

    @Test
    public void firmwareUpgradeDrivesMainsBannerUntilItsDialog() {
        UCFCloudManager.getInstance(app).getServices(null);
        ActivityController<Main> c = main();
        // Run 0 expects the success dialog, and run 1 expects the error dialog.
        int[] dialogs = {R.string.dg_device_updated_successfully, R.string.dg_fw_ugrade_error};
        for (int run = 0; run < 2; run++) {
            // Each run uses a different UID and installation name, so the banner text proves Main
            // follows the latest upgrade.
            UCFDevice dev = UCFDevice.convertToDevice(qr("1760/16", "UID" + (run + 1), "local", false));
            dev.setDeviceInstallationName("Casa " + run);
            InstallationMaintenance.setDevice(dev);
            FirmwareUpgrade upgrade = Robolectric.buildActivity(FirmwareUpgrade.class).setup().get();
            assertEquals(text(R.string.dg_new_fw_version_available), ((TextView) upgrade.findViewById(R.id.content)).getText().toString());
            click(upgrade, R.id.start);
            // Starting the upgrade finishes FirmwareUpgrade with RESULT_OK. The Main that is
            // already running hides its info button and shows the upgrade banner.
            assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
            Main main = c.get();
            assertEquals(View.GONE, main.findViewById(R.id.button_info).getVisibility());
            assertEquals(text(R.string.home_fw_upgrade_mode, "Casa " + run), ((TextView) main.findViewById(R.id.tv_fw_upgrade_mode)).getText().toString());
            click(main, R.id.button_fw_upgrade_active);
            assertEquals(FirmwareUpgradeExecution.class.getName(), started());
            FirmwareUpgradeExecution execution = Robolectric.buildActivity(FirmwareUpgradeExecution.class).setup().get();
            idleFor(1000);
            // After 1 s the progress is (run + 1) * 25: 25% in run 0 and 50% in run 1, both in the
            // status text and on the bar.
            assertEquals("DOWNLOADING " + (run + 1) * 25 + "%", ((TextView) execution.findViewById(R.id.status)).getText().toString());
            assertEquals((run + 1) * 25, ((ProgressBar) execution.findViewById(R.id.upgrade_progress)).getProgress());
            idleFor(3000);
            assertEquals(text(dialogs[run]), dialogMessage());
            answer(BUTTON_POSITIVE);
            // Answering the final dialog brings back the info button, so the next run starts from
            // the normal Main.
            assertEquals(View.VISIBLE, main.findViewById(R.id.button_info).getVisibility());
        }
    }
}
