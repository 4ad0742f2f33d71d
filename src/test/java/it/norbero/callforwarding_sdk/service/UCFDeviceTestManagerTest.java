/*
 * Tests the singleton test manager through its status lifecycle. Each test installs configured
 * installer data and records every status change. Activation creates a maintenance service on
 * channel 0 for the device's UID, and completion removes it. Suspend and reset clear the state.
 * For a 1083/83 device, completion waits for the cloud: success sets the device WORKING, while a
 * refusal gives ERROR, keeps the service, and after 1000 ms of looper time leaves the manager
 * activated again unless reset first.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_16;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class UCFDeviceTestManagerTest extends SignedInApp {

    /**
     * Statuses in the order the manager reported them.
     */
    private final List<UCFDeviceTestManager.Status> statuses = new ArrayList<>();

    /**
     * Installs configured data with the shared accounts into the singleton manager and subscribes
     * the status list to it.
     */
    private UCFDeviceTestManager configured(UCFDevice device, String uid, String mac) {
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDevice(device);
        data.setDeviceUID(uid);
        data.setDeviceMacAddress(mac);
        data.setSipAccountsJson(UCFDeviceInstallerDataTest.ACCOUNTS);
        data.setDeviceConfigured(true);
        UCFDeviceTestManager manager = UCFDeviceTestManager.getInstance();
        manager.setDeviceInstallerData(data);
        manager.addListener(statuses::add);
        return manager;
    }

    private static UCFService maintenanceService(String uid) {
        return UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, uid, 0);
    }

    @Test
    public void activateCompleteSuspendAndReset() {
        UCFDeviceTestManager manager = configured(new UCFDevice1760_16(), "UID1", "00:11:22:33:44:55");
        // Before activation, completing reports no status at all.
        manager.complete(null);
        assertTrue(statuses.isEmpty());

        // Activating on channel 2 creates the maintenance service, which uses the dev account
        // (empty channel_number) for outgoing SIP.
        manager.activate(2, false);
        assertTrue(manager.isActivated());
        assertTrue(manager.hasBeenPreviouslyActivated());
        assertEquals(2, maintenanceService("UID1").getChannel());
        assertEquals("dev", maintenanceService("UID1").getOutSipCredentials().getUsername());

        // Completing with the configured device removes the maintenance service.
        manager.complete(manager.getDeviceInstallerData().getDevice());
        assertNull(maintenanceService("UID1"));

        // Suspend clears the configured flag and the installer data stored in UCFCustoms.
        manager.suspend();
        assertFalse(manager.isDeviceConfigured());
        assertNull(UCFCustoms.getInstance().getDeviceInstallerData());
        manager.reset();
        assertEquals("[ACTIVATED, COMPLETING, COMPLETED, SUSPENDED, IDLE]", statuses.toString());

        // The device is no longer configured, so activating leaves the status at IDLE.
        manager.activate(2, false);
        assertEquals(UCFDeviceTestManager.Status.IDLE, manager.getStatus());
    }

    /**
     * Asks the cloud for a UID's status, blocks until the callback, and returns return code and
     * status joined by a space, for example 0 WORKING.
     */
    private String cloudDeviceStatus(String uid) {
        AtomicReference<String> status = new AtomicReference<>();
        UCFCloudManager.getInstance(app).getDeviceStatus(uid, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int retCode, EDeviceStatus deviceStatus, String name, boolean onboarded) {
                status.set(retCode + " " + deviceStatus);
            }
        });
        await(() -> status.get() != null);
        return status.get();
    }

    @Test
    public void completingACloudManagedDeviceSetsItWorkingOrRetriesAfterARefusal() {
        start(SEED);
        loginAnna();
        UCFDeviceTestManager manager = configured(new UCFDevice1083_83(), "UID2", "66:77:88:99:AA:BB");
        manager.activate(2, false);
        // For this cloud-managed type, completion does not finish at once: it reports COMPLETING
        // until the cloud answers.
        manager.complete(new UCFDevice1083_83());
        assertEquals(UCFDeviceTestManager.Status.COMPLETING, manager.getStatus());
        await(() -> manager.getStatus() == UCFDeviceTestManager.Status.COMPLETED);
        assertNull(maintenanceService("UID2"));
        // Completion set the device's cloud status to WORKING.
        assertEquals("0 WORKING", cloudDeviceStatus("UID2"));

        manager.reset();
        // The cloud refuses UID NONE, so completion ends in ERROR and the maintenance service is
        // kept.
        configured(new UCFDevice1083_83(), "NONE", "66:77:88:99:AA:BB").activate(2, false);
        manager.complete(new UCFDevice1083_83());
        await(() -> manager.getStatus() == UCFDeviceTestManager.Status.ERROR);
        assertNotNull(maintenanceService("NONE"));
        // After 1000 ms of looper time the manager is activated again, so complete can be called
        // once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(manager.isActivated());
        manager.complete(new UCFDevice1083_83());
        await(() -> manager.getStatus() == UCFDeviceTestManager.Status.ERROR);
        // A reset made while in ERROR keeps the status IDLE through the same 1000 ms delay.
        manager.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(UCFDeviceTestManager.Status.IDLE, manager.getStatus());
    }
}
