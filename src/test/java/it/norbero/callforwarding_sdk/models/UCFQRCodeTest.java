/*
 * Tests QR payload parsing. Purpose strings map to configuration kinds, expires is compared with
 * the current epoch-second time, lowpower defaults to false, and a code is valid only as a JSON
 * object that has a type key.
 */
package it.norbero.callforwarding_sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.norbero.callforwarding_sdk.service.EDeviceType;

import org.junit.Test;

public class UCFQRCodeTest {

    /**
     * Builds a 1760/31 code with the given purpose, an expiry in epoch seconds and lowpower set to
     * true.
     */
    private static UCFQRCode code(String purpose, long expires) {
        return new UCFQRCode("{\"type\":\"1760/31\",\"purpose\":\"" + purpose + "\",\"expires\":" + expires + ",\"lowpower\":true}");
    }

    @Test
    public void purposesAndExpiry() {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(code("local", now + 60).isForLocalConfiguration());
        // local and local_complete are distinct purposes, so a local code is not a complete one.
        assertFalse(code("local", now + 60).isForLocalCompleteConfiguration());
        assertTrue(code("local_complete", now + 60).isForLocalCompleteConfiguration());
        assertTrue(code("remote", now + 60).isForRemoteConfiguration());
        assertTrue(code("activation", now + 60).isForServiceCreationAndActivation());
        assertFalse(code("local", now + 60).isExpired());
        assertTrue(code("local", now - 60).isExpired());
        assertTrue(code("local", now).getLowPowerEnabled());
        // With no expires key the code never counts as expired, and with no lowpower key low power
        // is false.
        assertFalse(new UCFQRCode("{\"type\":\"1760/31\"}").isExpired());
        assertFalse(new UCFQRCode("{\"type\":\"1760/31\"}").getLowPowerEnabled());
    }

    @Test
    public void validityNeedsAJsonObjectWithAType() {
        // An unknown type still makes the code valid; the type maps to UNDEFINED and the other
        // fields are still read.
        UCFQRCode unknownType = new UCFQRCode("{\"type\":\"9999\",\"channel\":3}");
        assertTrue(unknownType.isValid());
        assertEquals(EDeviceType.UNDEFINED, unknownType.getDeviceType());
        assertEquals(3, (int) unknownType.getChannelNumber());
        // A missing type key, a JSON array and non-JSON text are all invalid.
        assertFalse(new UCFQRCode("{\"uid\":\"U\"}").isValid());
        assertFalse(new UCFQRCode("[1,2]").isValid());
        assertFalse(new UCFQRCode("no json").isValid());
        // An absent channel gives null rather than 0.
        assertNull(new UCFQRCode("{\"type\":\"1760/16\"}").getChannelNumber());
    }
}
