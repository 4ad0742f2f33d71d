/*
 * Tests how installer data parses SIP accounts. A JSON array or a single object is accepted, and
 * each account is looked up by channel number. Credentials built from an account include the
 * configured SIP server. The test also checks that the data, with its accounts parsed, can be
 * written by Java serialization.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.UCFCustoms;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class UCFDeviceInstallerDataTest extends SignedInApp {

    /**
     * Three accounts: one with an empty channel_number, which channel -1 selects, plus accounts
     * for channels 0 and 2.
     */
    static final String ACCOUNTS = "[{\"login\":\"dev\",\"password\":\"pd\",\"channel_number\":\"\",\"enabled\":\"true\"},"
            + "{\"login\":\"ch0\",\"password\":\"p0\",\"channel_number\":\"0\",\"enabled\":\"true\"},"
            + "{\"login\":\"ch2\",\"password\":\"p2\",\"channel_number\":\"2\",\"enabled\":\"true\"}]";

    private static UCFDeviceInstallerData data(String accounts) {
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDevice(new UCFDevice1760_16());
        data.setSipAccountsJson(accounts);
        return data;
    }

    @Test
    public void sipAccountsFromArrayOrObjectByChannel() throws Exception {
        UCFCustoms.getInstance().setSipServer("127.0.0.1:5070");
        UCFDeviceInstallerData data = data(ACCOUNTS);
        assertEquals(3, data.getSipAccountsSize());
        assertEquals("ch2", data.extractSipCredentialsFromList(2).getUsername());
        assertEquals("sip:ch2@127.0.0.1:5070", data.extractSipCredentials(2).getFullUsername());
        assertEquals("dev", data.extractSipCredentials(-1).getUsername());
        // No account has channel 5, so the lookup returns null.
        assertNull(data.extractSipCredentialsFromList(5));

        // After ch5 is appended, the list lookup finds it, yet extractSipCredentials(5) still
        // returns null.
        data.addOnSipAccountsArray("{\"login\":\"ch5\",\"password\":\"p5\",\"channel_number\":\"5\"}");
        assertEquals("ch5", data.extractSipCredentialsFromList(5).getUsername());
        assertNull(data.extractSipCredentials(5));

        // A single JSON object in place of an array is parsed as one account.
        UCFDeviceInstallerData single = data("{\"login\":\"ch3\",\"password\":\"p3\",\"channel_number\":\"3\"}");
        assertEquals("p3", single.extractSipCredentials(3).getPassword());

        // Java serialization takes the parsed accounts too.
        UCFDeviceInstallerData withAccounts = new UCFDeviceInstallerData();
        withAccounts.setSipAccountsJson(ACCOUNTS);
        // The test passes if writeObject throws no exception; the bytes are discarded.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(withAccounts);
    }
}
