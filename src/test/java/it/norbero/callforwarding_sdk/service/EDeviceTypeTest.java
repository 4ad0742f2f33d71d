/*
 * Tests that device types and channel relationships parse only their exact wire text. Any other
 * casing, a constant name or null falls back to UNDEFINED or NONE. The test also checks which
 * device types keep their status on the cloud.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EDeviceTypeTest {

    @Test
    public void deviceTypeParsesTheExactWireValue() {
        assertEquals(EDeviceType.CFW_1760_16, EDeviceType.fromString("1760/16"));
        assertEquals(EDeviceType.CFW_1XXX_58A, EDeviceType.fromString("1XXX/58A"));
        // Matching is case-sensitive and uses the wire form, so lower case or the constant name
        // both give UNDEFINED.
        assertEquals(EDeviceType.UNDEFINED, EDeviceType.fromString("1xxx/58a"));
        assertEquals(EDeviceType.UNDEFINED, EDeviceType.fromString("CFW_1760_16"));
        assertEquals(EDeviceType.UNDEFINED, EDeviceType.fromString(null));
        assertTrue(EDeviceType.CFW_1083_83.deviceStatusOnCloud());
        assertFalse(EDeviceType.CFW_1760_16.deviceStatusOnCloud());
    }

    @Test
    public void channelRelationshipParsesTheExactWireValue() {
        // The same exact-match rule applies here, with NONE as the fallback.
        assertEquals(EChannelRelationship.MASTER, EChannelRelationship.fromString("master"));
        assertEquals(EChannelRelationship.SLAVE, EChannelRelationship.fromString("slave"));
        assertEquals(EChannelRelationship.NONE, EChannelRelationship.fromString("MASTER"));
        assertEquals(EChannelRelationship.NONE, EChannelRelationship.fromString(null));
        // toString gives the wire text, not the constant name.
        assertEquals("no_relationship", EChannelRelationship.NONE.toString());
    }
}
