/*
 * Tests the installation and maintenance screens on the installer setup of InstallerTestBase:
 * devices UID1 to UID3, a configuration endpoint and u1 logged in. One test follows the enabled
 * state of the four maintenance buttons as a post-installation test and a firmware upgrade run,
 * then unwinds the page stack. The other feeds QR codes to DeviceReplacement and checks where the
 * service ends up. Child pages are built with next from the intent their parent started. Results
 * go back down with unwind, as the system would deliver them.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

public class InstallationMaintenanceTest extends InstallerTestBase {

    /** The installer data the wizard leaves for a configured 1760/16 (low power) with channels 1 and 2. */
    public static void configure() {
        // The installer data has a 1760/16 low-power device built from a QR code, plus three SIP
        // accounts. The first account, with no channel_number, is the device's own. The other two
        // carry channels 1 and 2, which gives the PostInstallationTest spinner its two entries.
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDevice(UCFDevice.convertToDevice(qr("1760/16", "UID1", "local", true)));
        data.setDeviceUID("UID1");
        data.setDeviceInstallationName("Casa Rossi");
        data.setSipAccountsJson("[{\"login\":\"dev-UID1\",\"password\":\"pw\"},{\"login\":\"c1\",\"password\":\"p\",\"channel_number\":\"1\"},"
                + "{\"login\":\"c2\",\"password\":\"p\",\"channel_number\":\"2\"}]");
        data.setDeviceConfigured(true);
        UCFDeviceTestManager.getInstance().setDeviceInstallerData(data);
    }

    /** Enabled flags of configuration, replacement, post-installation test and firmware, all shown. */
    private static String enabled(ActivityController<InstallationMaintenance> c) {
        // Pauses and resumes first so the screen re-reads the managers' state. The result has one
        // digit per button in the listed order, so "0010" means only the post-installation test is
        // enabled.
        c.pause().resume();
        StringBuilder states = new StringBuilder();
        for (int id : new int[]{R.id.device_configuration, R.id.device_replacement, R.id.post_installation_test, R.id.firmware_upgrade}) {
            assertEquals(View.VISIBLE, c.get().findViewById(id).getVisibility());
            states.append(c.get().findViewById(id).isEnabled() ? '1' : '0');
        }
        return states.toString();
    }

    @Test
    public void buttonsFollowTheTestAndTheUpgradeAndThePostInstallationTestUnwinds() {
        ActivityController<InstallationMaintenance> c = Robolectric.buildActivity(InstallationMaintenance.class).setup();
        assertEquals("1111", enabled(c));
        // With no installer data, the post-installation test shows the not-available message and
        // starts no page.
        click(c.get(), R.id.post_installation_test);
        assertEquals(text(R.string.settings_post_installation_test_not_available), dialogMessage());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        configure();
        click(c.get(), R.id.post_installation_test);
        PostInstallationTest test = next(c.get(), PostInstallationTest.class);
        Spinner channels = test.findViewById(R.id.spn_channel_number);
        assertEquals(2, channels.getCount());
        // The spinner index is zero-based, so selection 1 is the second entry, channel 2, which
        // the test manager then reports.
        channels.setSelection(1);
        click(test, R.id.start);
        assertTrue(UCFDeviceTestManager.getInstance().isActivated());
        assertEquals(2, UCFDeviceTestManager.getInstance().getSelectedChannelNumber());
        // While a test is activated, only the post-installation test button stays enabled. A
        // firmware download at 10 disables all four buttons.
        assertEquals("0010", enabled(c));
        UCFDeviceFwUpgradeManager.getInstance().onDeviceFwStatusReceived(UCFDeviceFwUpgradeManager.DeviceFwStatus.DOWNLOADING, 10);
        assertEquals("0000", enabled(c));
        UCFDeviceFwUpgradeManager.getInstance().reset();
        // After reset and activate, a resume of the screen leaves the upgrade manager at IDLE, as
        // the next assertion checks.
        UCFDeviceFwUpgradeManager.getInstance().activate();
        enabled(c);
        assertEquals(UCFDeviceFwUpgradeManager.Status.IDLE, UCFDeviceFwUpgradeManager.getInstance().getStatus());
        click(c.get(), R.id.device_replacement);
        assertTrue(next(c.get(), DeviceReplacement.class).findViewById(R.id.content) != null);
        // PostInstallationTest's result goes to the maintenance page, which then finishes with
        // RESULT_OK.
        unwind(c.get(), test);
        assertTrue(c.get().isFinishing() && shadowOf(c.get()).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void deviceReplacementMovesTheBrokenDevicesServicesToTheNewDeviceOfItsType() {
        DeviceReplacement replacement = Robolectric.buildActivity(DeviceReplacement.class).setup().get();
        String notFound = text(R.string.error) + " (" + text(R.string.error_001) + ")", notValid = text(R.string.wizard_error_qrcode_not_valid);
        // Pairs of scanned code and expected dialog text, where null means no dialog. An unknown
        // UID gives no dialog. UID3 has no seeded service, so it shows the not-found error. UID1
        // is accepted and the page then asks for the new device. A 1760/31, a type other than
        // UID1's 1760/16, is not valid.
        String[][] scans = {{qr("1760/16", "NONE", "local", false), null}, {qr("1760/16", "UID3", "local", false), notFound},
                {qr("1760/16", "UID1", "local", false), null}, {qr("1760/31", "UID3", "local", false), notValid}};
        for (String[] scan : scans) {
            scan(replacement, scan[0]);
            assertEquals(scan[1], dialogMessage());
            // Each error dialog is dismissed, so the next scan's dialogMessage reads a fresh
            // dialog or none.
            if (scan[1] != null) answer(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(text(R.string.settings_device_replacement_scan_new), ((TextView) replacement.findViewById(R.id.content)).getText().toString());
        scan(replacement, qr("1760/16", "UID3", "local", false));
        click(replacement, R.id.confirm);
        assertTrue(replacement.isFinishing() && shadowOf(replacement).getResultCode() == Activity.RESULT_OK);
        // The services are reloaded from the cloud. sUID1 now points to UID3 but keeps its old
        // device name, Via Roma UID1.
        getServices();
        UCFService moved = UCFServiceManager.getInstance().getServiceById("sUID1");
        assertEquals("UID3 Via Roma UID1", moved.getDeviceUID() + " " + moved.getDeviceName());
    }
}
