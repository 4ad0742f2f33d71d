/*
 * Exercises the UCFServiceManager singleton with two cloud services, a maintenance service that
 * shares home's UID and MAC, and three contacts, all loaded by fill at the start of each test. The
 * tests look services up, read contacts and a contact's service status, replace alarms per service
 * while counting listener calls, and remove services by id, by UID with a number, or by MAC.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UCFServiceManagerTest extends SignedInApp {

    private final UCFServiceManager manager = UCFServiceManager.getInstance();

    /**
     * Passes id both as the service id and as the third argument, with both numbers 1 and the
     * trailing flag true, so the lookups below can find home by 1 in either kind of lookup.
     */
    private static UCFService cloudService(String id, String type, String uid, String mac) {
        return new UCFService(id, type, id, UCFService.Type.SER_1760_16, "dev", mac, uid, 1, 1, null, null, null, true);
    }

    private final UCFService home = cloudService("s1", "1760/16", "UID1", "M1");
    private final UCFService gate = cloudService("s2", "1083/83", "UID2", "M2");
    /**
     * Built without an id, so removal later reads it back through getId. Its two numbers differ:
     * the assertions match it by 2 in getServiceByMacAddressOrUid and by 0 in
     * getServiceByChannelNumber.
     */
    private final UCFService maintenance = new UCFService("1760/16", "ch2", UCFService.Type.SER_MAINTENANCE, "dev", "M1", "UID1", 2, 0, null, null, null, false);

    private void fill() {
        manager.setCloudServices(Arrays.asList(home, gate));
        manager.addOrReplaceService(maintenance);
        // There are three contacts in all, two on s1 and one on s2, which is the count that
        // getAllContacts(null, false) expects.
        manager.setServiceContacts("s1", Arrays.asList(new UCFServiceContact("c1", "Entrance", "s1", "calling_station", "01"),
                new UCFServiceContact("c2", "Porter", "s1", "intercom", "02")));
        manager.setServiceContacts("s2", Collections.singletonList(new UCFServiceContact("c3", "Caretaker", "s2", "intercom", "03")));
    }

    @Test
    public void lookups() {
        fill();
        assertSame(home, manager.getServiceByChannelNumber(UCFService.Type.SER_1760_16, "UID1", 1));
        assertSame(maintenance, manager.getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, "UID1", 0));
        // This is null because home has number 1, and maintenance, the only service with 2 under
        // UID1, is of another type.
        assertNull(manager.getServiceByChannelNumber(UCFService.Type.SER_1760_16, "UID1", 2));
        assertSame(gate, manager.getServiceByMacAddressOrUid(null, "M2", 1));
        assertSame(maintenance, manager.getServiceByMacAddressOrUid("UID1", null, 2));
        assertEquals(Collections.singletonList(home), manager.getServicesForAutoinsertion());
        assertEquals("c3", manager.getAllContacts(Collections.singletonList("intercom"), true).get(0).getId());
        assertEquals(3, manager.getAllContacts(null, false).size());
        assertEquals("c2", home.getContactByCallTypeAndTopologicalCode("intercom", "02").getId());

        assertEquals(1, manager.getServiceStatus("c1"));
        // Sets state 2 for a window from now to sixty seconds ahead, in epoch seconds, so the
        // status read through contact c1 of home changes from 1 to 2.
        home.getDevice().setServiceState(2, System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000 + 60);
        assertEquals(2, manager.getServiceStatus("c1"));
        assertEquals(-1, manager.getServiceStatus("nobody"));
    }

    @Test
    public void alarmsAreReplacedPerServiceAndListenersTold() {
        fill();
        AtomicInteger updates = new AtomicInteger();
        manager.addListener(new IServiceListener() {
            @Override
            public void onAlarmsUpdated() {
                updates.incrementAndGet();
            }
        });
        manager.setServiceAlarms("s1", Arrays.asList(new UCFAlarm("a1", "s1", 1, 0, 1766000000, "Flat 3", "03", true, false),
                new UCFAlarm("a2", "s1", 2, 0, 1766000100, "", "04", false, false)));
        // Uses the same id a2 with a later time and a different fourth value, so it replaces the
        // earlier a2. The total stays at three alarms (a1, a2, a3), and the three updates give the
        // three listener calls awaited below.
        manager.addServiceAlarm(new UCFAlarm("a2", "s1", 2, 1, 1766000200, "", "04", false, false));
        manager.addServiceAlarm(new UCFAlarm("a3", "s2", 0, 0, 1766000300, "Gate", "05", false, true));
        await(() -> updates.get() == 3);
        assertEquals(3, manager.getAllAlarms().size());
        assertEquals("reset", manager.getAlarmById("a2").getState());
        assertEquals("04", manager.getAlarmById("a2").getShownSender());
        assertEquals(UCFAlarm.Type.FIRE, manager.getAlarmById("a1").getType());

        // An empty list clears only s1's alarms, which leaves a3 of s2.
        manager.setServiceAlarms("s1", Collections.emptyList());
        assertEquals(1, manager.getAllAlarms().size());
    }

    @Test
    public void removalByIdMacAddressOrUidAndChannel() {
        fill();
        manager.removeService("s2");
        assertNull(manager.getServiceById("s2"));
        manager.removeService("UID1", 2);
        assertNull(manager.getServiceById(maintenance.getId()));
        manager.addOrReplaceService(maintenance);
        // M1 is the MAC of both home and maintenance, so both go; gate was removed earlier, which
        // leaves none.
        manager.removeService("M1");
        assertEquals(0, manager.getAllServices().size());
    }
}
