/*
 * Tests device state that is kept on the device side. This covers the service state saved per UID
 * and channel with an expiry time, rejection of older updates, filling fields from a scanned QR
 * code, channel-flag bit arithmetic and capability masks, the update-manifest URL built from
 * device type and cloud server, the factory methods that pick a subclass from a QR code or a type,
 * and round-tripping installer data through UCFCustoms so the subclass, flags, token and SIP
 * accounts survive.
 */
package it.norbero.callforwarding_sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;

import org.junit.Test;

public class UCFDeviceTest extends SignedInApp {

    /**
     * Returns a fresh 1760/16 object with only UID and channel set. Separate instances with the
     * same pair share saved state; a different pair does not.
     */
    private static UCFDevice device(String uid, int channel) {
        UCFDevice device = new UCFDevice1760_16();
        device.setDeviceUID(uid);
        device.setChannel(channel);
        return device;
    }

    @Test
    public void serviceStateIsSavedPerDeviceAndChannelAndWifiOffExpires() {
        // Epoch seconds, the same unit as the time arguments of setServiceState.
        long now = System.currentTimeMillis() / 1000;
        // Channel 1 holds state 2 until an hour from now, channel 2 holds state 2 that expired 10
        // seconds ago, and channel 3 holds state 0 with an end time of 0.
        device("U1", 1).setServiceState(2, now, now + 3600);
        device("U1", 2).setServiceState(2, now, now - 10);
        device("U1", 3).setServiceState(0, now, 0L);

        UCFDevice stillOff = device("U1", 1);
        // A new object with the same UID and channel restores state 2, and the load reports true.
        assertTrue(stillOff.loadPersistentData(app));
        assertEquals(2, stillOff.getServiceState());

        UCFDevice expired = device("U1", 2);
        expired.loadPersistentData(app);
        // The expired entry loads as 1, not the saved 2.
        assertEquals(1, expired.getServiceState());

        UCFDevice off = device("U1", 3);
        off.loadPersistentData(app);
        // An end time of 0 does not expire, so state 0 is kept.
        assertEquals(0, off.getServiceState());

        UCFDevice other = device("U2", 1);
        other.loadPersistentData(app);
        // A UID with nothing saved shows 1, and a device with neither UID nor channel loads
        // nothing and returns false.
        assertEquals(1, other.getServiceState());
        assertFalse(new UCFDevice1760_16().loadPersistentData(app));
    }

    @Test
    public void olderServiceStateIsIgnored() {
        UCFDevice device = device("U1", 1);
        device.setServiceState(0, 200, 0L);
        // The update stamped 100 is older than the one stamped 200, so it is ignored and the state
        // stays 0.
        device.setServiceState(1, 100, 0L);
        assertEquals(0, device.getServiceState());
    }

    @Test
    public void scannedQRCodeFillsTheDevice() {
        UCFDevice device = new UCFDevice1083_83();
        // A single scan sets MAC, UID, channel 2, service name and token on the device.
        assertEquals(UCFDevice.UCFDeviceRetValue.NO_ERROR, device.setScannedQRCode(QR_UID1));
        assertEquals("00:11:22:33:44:55", device.getMacAddress());
        assertEquals("UID1", device.getDeviceUID());
        assertEquals(2, (int) device.getChannel());
        assertEquals("Flat 2", device.getServiceName());
        assertEquals("qr-token", device.getToken());
        assertFalse(device.isQrCodeExpired());

        // A later code with no name clears the name to empty instead of keeping Flat 2.
        device.setScannedQRCode("{\"type\":\"1083/83\"}");
        assertEquals("", device.getServiceName());
    }

    @Test
    public void channelFlagsAndCapabilitiesNeedEveryBit() {
        UCFDevice device = new UCFDevice1083_83();
        // Flags 0b101. hasChannelFlag needs every bit given: 0x04 is set, but 0x06 also needs
        // 0x02, which is clear.
        device.setChannelFlags(0x05);
        assertTrue(device.hasChannelFlag(0x04));
        assertFalse(device.hasChannelFlag(0x06));
        // Both calls change the flags and return the new value: 0x05|0x02 = 0x07, then 0x07
        // without 0x01 = 0x06.
        assertEquals(0x07, device.addChannelFlag(0x02));
        assertEquals(0x06, device.removeChannelFlag(0x01));

        UCFDevice1760_1X device1760 = new UCFDevice1760_16();
        // With an ORed mask, the check is true only when both capabilities are supported.
        assertTrue(device1760.hasCapability(UCFDevice.CAP_GET_ALARMS_REQ_MSG_SUPPORTED | UCFDevice.CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED));
        assertFalse(device1760.hasCapability(UCFDevice.CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED));
    }

    @Test
    public void manifestUrlFollowsTypeAndServer() {
        UCFDevice device = new UCFDevice12050250();
        // The path segment follows the QR code's type, 1760/16 written as 1760-16, and the level
        // is release by default.
        device.setScannedQRCode(QR_UID1);
        assertEquals("https://updates.example/OTATools/1760-16/getManifest.php?level=release", device.getRequestedManifestUrl().toString());
        // Pointing the cloud server at the dev host switches the manifest level to debug.
        UCFCustoms.getInstance().setCloudServer("https://cloud-dev.example/");
        assertEquals("https://updates.example/OTATools/1760-16/getManifest.php?level=debug", device.getRequestedManifestUrl().toString());
        // This type has no manifest URL at all.
        assertNull(new UCFDevice1083_83().getRequestedManifestUrl());
    }

    @Test
    public void convertToDeviceFromQRCodeAndType() {
        UCFDevice fromQr = UCFDevice.convertToDevice(QR_UID1);
        assertTrue(fromQr instanceof UCFDevice1760_16);
        assertEquals("UID1", fromQr.getDeviceUID());

        // An unknown type still produces an object, but it is invalid and its UID stays empty.
        UCFDevice unknown = UCFDevice.convertToDevice("{\"type\":\"9999\",\"uid\":\"X\"}");
        assertFalse(unknown.isValid());
        assertEquals("", unknown.getDeviceUID());

        UCFDevice fromType = UCFDevice.convertToDevice(EDeviceType.CFW_75403);
        assertTrue(fromType instanceof UCFDevice7540X);
        assertEquals(EDeviceType.CFW_75403, fromType.getDeviceType());
        assertTrue(UCFDevice.convertToDevice(EDeviceType.CFW_1760_32) instanceof UCFDevice1760_3X);
        // For 1083/83 the factory's device reports the cloud management type for its status.
        assertEquals(UCFDevice.EManagementType.NORBERO_CLOUD, UCFDevice.convertToDevice(EDeviceType.CFW_1083_83).deviceStatusManagementType());
    }

    @Test
    public void persistedInstallerDataKeepsTheDeviceSubclass() {
        UCFDevice device = new UCFDevice1760_31();
        // The QR type is changed to 1760/31 so it matches the subclass being stored.
        device.setScannedQRCode(QR_UID1.replace("1760/16", "1760/31"));
        device.setChannelFlags(3);
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDevice(device);
        data.setSipAccountsJson("[{\"login\":\"l0\",\"password\":\"p0\",\"channel_number\":\"0\",\"enabled\":\"true\"}]");
        UCFCustoms.getInstance().setDeviceInstallerData(data);

        // Reading back must rebuild the 1760/31 subclass with flags 3, the QR token and the parsed
        // SIP account for channel 0.
        UCFDeviceInstallerData restored = UCFCustoms.getInstance().getDeviceInstallerData();
        assertTrue(restored.getDevice() instanceof UCFDevice1760_31);
        assertEquals(EDeviceType.CFW_1760_31, restored.getDevice().getDeviceType());
        assertEquals(3, (int) restored.getDevice().getChannelFlags());
        assertEquals("qr-token", restored.getDevice().getUCFQRCode().getToken());
        assertEquals("l0", restored.extractSipCredentialsFromList(0).getUsername());
    }
}
