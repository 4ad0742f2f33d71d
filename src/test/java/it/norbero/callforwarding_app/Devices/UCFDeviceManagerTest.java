/*
 * Checks that UCFDeviceManager picks the right string resource for each device type at the
 * wizard's share, QR code, configuration check, hotspot and store steps. Every device is built
 * with the same MAC, UID and installation name, so the expected text depends only on the type, and
 * for the hotspot step also on the MAC. Each expected text is the resource formatted with its
 * arguments and compared exactly.
 */
package it.norbero.callforwarding_app.Devices;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.service.EDeviceType;

@RunWith(RobolectricTestRunner.class)
public class UCFDeviceManagerTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * The UID "U9" and installation name "Casa" come back as format arguments in the share
     * messages.
     */
    private static UCFDevice device(EDeviceType type) {
        UCFDevice device = UCFDevice.convertToDevice(type);
        device.setMacAddress("00:11:22:DD:EE:FF");
        device.setDeviceUID("U9");
        device.setDeviceInstallationName("Casa");
        return device;
    }

    /**
     * With no args, a resource without format specifiers passes through String.format unchanged.
     */
    private void check(String actual, int id, Object... args) {
        assertEquals(String.format(c.getString(id), args), actual);
    }

    @Test
    public void eachDeviceTypeGetsItsMessages() {
        UCFDevice d1083 = device(EDeviceType.CFW_1083_83), d1760 = device(EDeviceType.CFW_1760_16), d1760_31 = device(EDeviceType.CFW_1760_31),
                d75403 = device(EDeviceType.CFW_75403), d1723 = device(EDeviceType.CFW_1723_98), d58 = device(EDeviceType.CFW_XXXX_58);
        // The 1083/83 share message has the download link after a space. Removing " " + link
        // leaves the plain share message, formatted with installation name and UID.
        check(UCFDeviceManager.getShareDeviceInstallationInfoMessage(c, d1083).replace(" " + c.getString(R.string.settings_post_installation_test_share_link), ""),
                R.string.settings_post_installation_test_share_message, "Casa", "U9");
        // For 1760/16 the variant without the download link is expected, with the type label
        // "1760/16" as its first argument.
        check(UCFDeviceManager.getShareDeviceInstallationInfoMessage(c, d1760), R.string.settings_post_installation_test_share_message_no_download_app, "1760/16", "Casa", "U9");
        check(UCFDeviceManager.getQrCodePageMessage(c, d1723), R.string.cf_content_step2_1723b98);
        check(UCFDeviceManager.getQrCodePageMessage(c, d1760), R.string.cf_content_step2);
        check(UCFDeviceManager.getCheckDeviceConfigurationStatusMessage(c, d75403), R.string.cf_content_step4_cfw_7540X_1720b1);
        check(UCFDeviceManager.getCheckDeviceConfigurationStatusMessage(c, d1723), R.string.cf_content_step4);
        // The hotspot name uses the tail of the MAC without colons. From 00:11:22:DD:EE:FF, the
        // 1760/31 gets the last three octets "DDEEFF" and the 75403 gets the last two, "EEFF".
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, d1760_31), R.string.cf_content_step5_cfw_1760_31, "DDEEFF");
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, d75403), R.string.cf_content_step5_cfw_7540X_1720b1, "EEFF");
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, device(EDeviceType.CFW_12050250)), R.string.cf_content_step5_cfw_12050250);
        // Types with no hotspot text of their own, such as XXXX_58 and 1760/16, get the generic
        // step 5 text.
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, d58), R.string.cf_content_step5_cfw);
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, d1760), R.string.cf_content_step5_cfw);
        d1760_31.setMacAddress(null);
        // With a null MAC the message still formats, with "XXXXXX" in place of the six hex digits.
        check(UCFDeviceManager.getConnectToDeviceHotspotMessage(c, d1760_31), R.string.cf_content_step5_cfw_1760_31, "XXXXXX");
        check(UCFDeviceManager.getStoreConfigurationMessage(c, d75403), R.string.cf_content_step13_7540X_1720b1);
        // A 1760/31 device expects the 1760/16 store-configuration text.
        check(UCFDeviceManager.getStoreConfigurationMessage(c, d1760_31), R.string.cf_content_step13_1760_16);
        check(UCFDeviceManager.getStoreConfigurationMessage(c, d1723), R.string.cf_content_step13_1723b98);
        check(UCFDeviceManager.getStoreConfigurationMessage(c, d58), R.string.cf_content_step13);
        // A null device gives the empty string, not an exception.
        assertEquals("", UCFDeviceManager.getStoreConfigurationMessage(c, null));
    }
}
