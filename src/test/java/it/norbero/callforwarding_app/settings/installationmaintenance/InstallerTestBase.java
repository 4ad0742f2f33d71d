/*
 * Base for the installer tests. Before each test it starts the local cloud and device servers from
 * a seed built by the helpers below: three 1760/16 devices in MAINTENANCE, with services only on
 * UID1 and UID2. It points the configuration server at a fresh DeviceConfigurationEndpoint, clears
 * static state in InstallationMaintenance and CFWizardStep2, and logs u1 in through the cloud
 * client without Login. The page helpers settle the main looper after each action, build started
 * pages from their intents, and hand results back down a stack.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import standins.devices.DeviceConfigurationEndpoint;

/** Cloud, devices UID1 to UID3 (UID2's firmware upgrade fails) and configuration endpoint on 127.0.0.1; user u1 signed in. */
public abstract class InstallerTestBase extends SignedInApp {
    protected static final String DEAD = "http://127.0.0.1:1/";
    protected DeviceConfigurationEndpoint endpoint = DeviceConfigurationEndpoint.start();

    private static String mac(String uid) {
        // The MAC's last hex digit is the character after "UID", so UID3 gives 00:11:22:AA:BB:C3.
        // The trailing comma lets callers append the next field directly.
        return "\"mac\":\"00:11:22:AA:BB:C" + uid.charAt(3) + "\",\"uid\":\"" + uid + "\",";
    }

    protected static String qr(String type, String uid, String purpose, boolean lowpower) {
        // For example, qr("1760/16", "UID3", "local", false) gives
        // {"type":"1760/16","mac":"00:11:22:AA:BB:C3","uid":"UID3","channel":1,"purpose":"local","lowpower":false}.
        return "{\"type\":\"" + type + "\"," + mac(uid) + "\"channel\":1,\"purpose\":\"" + purpose + "\",\"lowpower\":" + lowpower + "}";
    }

    private static String device(String uid) {
        // Only UID2 gets fw_fail true, so its firmware upgrade fails.
        return "{" + mac(uid) + "\"type\":\"1760/16\",\"status\":\"MAINTENANCE\",\"name\":\"Via Roma " + uid + "\",\"sip_username\":\"dev-" + uid
                + "\",\"sip_password\":\"pw\",\"fw_fail\":" + uid.equals("UID2") + "}";
    }

    private static String service(String uid) {
        // The service id is "s" followed by the UID, such as sUID1, and the service has no name
        // field.
        return "{\"id\":\"s" + uid + "\",\"type\":\"SER_1760_16\",\"device_uid\":\"" + uid + "\",\"channel\":1,\"owner\":\"u1\"}";
    }

    @Before
    public void signIn() {
        start("{\"users\":[{\"id\":\"u1\",\"email\":\"a@b.org\",\"password\":\"pw\",\"name\":\"Anna\",\"sip\":{\"username\":\"app-u1\",\"password\":\"pw1\"}}],"
                + "\"devices\":[" + device("UID1") + "," + device("UID2") + "," + device("UID3") + "],\"services\":[" + service("UID1") + "," + service("UID2") + "]}");
        UCFCustoms.getInstance().setDeviceConfigurationServer(endpoint.url());
        // InstallationMaintenance's device and CFWizardStep2's flags are static, so each test
        // clears them before running; stopEndpoint clears the device again after.
        InstallationMaintenance.setDevice((UCFDevice) null);
        CFWizardStep2.showingMessageDialog = CFWizardStep2.showingProgressDialog = false;
        assertEquals(0, cloudLogin("a@b.org", "pw"));
    }

    @After
    public void stopEndpoint() {
        endpoint.stop();
        InstallationMaintenance.setDevice((UCFDevice) null);
    }

    /** Runs the main looper for half a second, without moving its clock, while the stand-ins answer on their threads. */
    protected static void settle() {
        // The condition is never met, so the loop runs the full 500 ms. It idles the looper every
        // 5 ms without moving its clock.
        settle(() -> false, 500);
    }

    protected static void idleFor(long ms) {
        // Moving the clock first runs posts delayed by up to ms. The settle that follows lets
        // replies from other threads arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** The page that from started for its result, created as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // This consumes the queued intent, and if nothing was started it throws.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands each page's result to the page below it, top down. */
    protected static void unwind(Activity... stack) {
        // The loop walks from the top down: stack[i]'s intent and result code go to stack[i-1].
        // Index 0 only receives.
        for (int i = stack.length - 1; i > 0; i--) {
            shadowOf(stack[i - 1]).receiveResult(stack[i].getIntent(), shadowOf(stack[i]).getResultCode(), null);
        }
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Taps the page's scan button; the scanner gives the code. */
    protected static void scan(Activity page, String qrCode) {
        click(page, R.id.scan_button);
        // Answers the scanner activity that the scan button started, with the code in the
        // SCAN_RESULT extra. The 100 ms then runs any work the page delays.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrCode));
        idleFor(100);
    }

    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    protected String text(int id, Object... args) {
        // The app string for id, filled in with the given arguments.
        return String.format(app.getString(id), args);
    }
}
