/*
 * Tests the cloud-backed actions of UCFDevice: reading channel flags, activating a service from a
 * QR code or from type, UID and channel, and fetching a channel sharing token. Before each test
 * the SEED data is loaded, a user is signed in, and a plain Activity is built to pass to the
 * device calls. Results arrive asynchronously. Each call is therefore made from inside an
 * anonymous Recorder, and the helper await polls until that Recorder holds the expected number of
 * events. Failure cases use an unknown UID or share id and expect code 22.
 */
package it.norbero.callforwarding_sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1XTest.Recorder;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * UCFDevice's cloud actions against the cloud stand-in.
 */
public class UCFDeviceCloudTest extends SignedInApp {

    /**
     * Built fresh for each test and passed as the first argument of every device cloud call.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The order matters: seed first, then sign-in, then the Activity, so every test starts
        // from the same cloud data with a signed-in user.
        start(SEED);
        loginAnna();
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    /**
     * Polls until the recorder holds at least the given number of events, then returns it so that
     * the call and its assertion fit in one expression. Activation waits for 2 events: the
     * completion and the request kind.
     */
    private static Recorder await(Recorder recorder, int events) {
        await(() -> recorder.events.size() >= events);
        return recorder;
    }

    @Test
    public void channelFlagsComeFromTheCloudAndResetOnFailure() {
        // -1 means no callback yet, so any flags value the cloud reports, including 0, ends the
        // wait.
        AtomicInteger set = new AtomicInteger(-1);
        // Stores flags 5 for UID1 on channel 2 so the device read below has a known value to
        // return.
        UCFCloudManager.getInstance(app).setChannelFlags("UID1", 2, 5, new ICloudManagerListener() {
            @Override
            public void onSetChannelFlagsResult(int status, String result, int channel, int flags) {
                set.set(flags);
            }
        });
        await(() -> set.get() >= 0);

        // QR_UID1 carries UID1 and channel 2, which matches the flags stored above.
        UCFDevice device = UCFDevice.convertToDevice(QR_UID1);
        // The double-brace initializer issues the request with the recorder itself as listener,
        // and exactly one complete:0 event is expected.
        assertEquals("[complete:0]", await(new Recorder() {{ device.getChannelFlags(activity, this); }}, 1).events.toString());
        assertEquals(5, (int) device.getChannelFlags());

        // With an unknown UID the cloud call fails with 22, and the cached flags fall back to 0
        // instead of keeping 5.
        device.setDeviceUID("NONE");
        assertEquals("[failed:22]", await(new Recorder() {{ device.getChannelFlags(activity, this); }}, 1).events.toString());
        assertEquals(0, (int) device.getChannelFlags());
    }

    @Test
    public void activationByQRCodeAddsTheService() {
        UCFDevice device = UCFDevice.convertToDevice(QR_UID1);
        // The QR activation reports completion first, then the request kind SERVICE_ACTIVATED.
        Recorder recorder = await(new Recorder() {{ device.activateService(activity, true, this); }}, 2);
        assertEquals("[complete:0, requested:SERVICE_ACTIVATED]", recorder.events.toString());

        // Refreshes the local service list so the new service can be found by UID1 on channel 2.
        // Its name, Flat 2, comes from the QR code.
        getServices();
        UCFService service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid("UID1", null, 2);
        assertEquals("Flat 2", service.getName());

        // A QR code whose uid is NONE makes activation fail with 22, and only one event arrives.
        device.setScannedQRCode("{\"type\":\"1760/16\",\"uid\":\"NONE\"}");
        assertEquals("[failed:22]", await(new Recorder() {{ device.activateService(activity, true, this); }}, 1).events.toString());
    }

    @Test
    public void createAndActivate() {
        // With no QR code, the device is described by its type, UID, channel and name.
        // activateService with false then reports SERVICE_CREATED_AND_ACTIVATED.
        UCFDevice device = UCFDevice.convertToDevice(EDeviceType.CFW_1083_83);
        device.setDeviceUID("UID2");
        device.setChannel(3);
        device.setServiceName("Back gate");
        Recorder recorder = await(new Recorder() {{ device.activateService(activity, false, this); }}, 2);
        assertEquals("[complete:0, requested:SERVICE_CREATED_AND_ACTIVATED]", recorder.events.toString());

        getServices();
        // Looked up by MAC address alone on channel 3, even though this device was only given a
        // UID.
        assertNotNull(UCFServiceManager.getInstance().getServiceByMacAddressOrUid(null, "66:77:88:99:AA:BB", 3));
    }

    @Test
    public void sharingTokenReplacesTheQRCodeToken() {
        UCFDevice device = UCFDevice.convertToDevice(QR_UID1);
        // A token for share s1 replaces the qr-token read from the QR code.
        assertEquals("[complete:0]", await(new Recorder() {{ device.getChannelSharingToken(activity, "s1", this); }}, 1).events.toString());
        assertNotEquals("qr-token", device.getToken());
        assertNotNull(device.getToken());

        // A failed request for an unknown share keeps the token from before.
        String token = device.getToken();
        assertEquals("[failed:22]", await(new Recorder() {{ device.getChannelSharingToken(activity, "unknown", this); }}, 1).events.toString());
        assertEquals(token, device.getToken());
    }
}
