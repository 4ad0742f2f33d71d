package it.norbero.callforwarding_app;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.linphone.core.LinphoneCall;

import standins.devices.DeviceStandIn;

/**
 * Support of the call screen tests: a signed-in app whose device UID1 has a calling station with a
 * long name and an intercom; AutoInsertion's open-audio and mute state as at the start.
 */
public abstract class CallTestBase extends SignedInApp {

    protected static final String LONG_NAME = "Entrance camera of the main building";
    protected static final String DATA = seed("\"Anna\"", "[]", "SER_1760_16",
            "[{\"id\":\"c1\",\"name\":\"" + LONG_NAME + "\",\"call_type\":\"calling_station\",\"topological_code\":\"01\"},"
                    + "{\"id\":\"c2\",\"name\":\"Porter\",\"call_type\":\"intercom\",\"topological_code\":\"02\"}]", "[]", "[]");

    @Before
    public void resetCallScreens() throws Exception {
        for (String name : new String[]{"isAudioOpen", "isMuted"}) {
            Field field = AutoInsertion.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    /** Signs in and opens Main; forgets the screens started so far. */
    protected void signIn() {
        signedInMain(DATA);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    protected DeviceStandIn device() {
        return devices.device("UID1");
    }

    /** Waits until the device's call streams. */
    protected void awaitStreams() {
        idleUntil(() -> device().getCall() != null && device().getCall().getState() == LinphoneCall.State.StreamsRunning, 5000);
    }
}
