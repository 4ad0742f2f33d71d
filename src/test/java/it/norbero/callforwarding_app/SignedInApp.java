package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.Seed;
import standins.cloud.CloudStandIn;
import standins.devices.DeviceStandIns;

/**
 * The app as ExtendedApplication starts it, with fresh SDK singletons, and cloud and device stand-ins
 * on 127.0.0.1 seeded in code; the base of the app's and the SDK's tests that need them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInApp {

    protected static final String CALLING_STATION = "{\"id\":\"c1\",\"name\":\"Entrance\",\"call_type\":\"calling_station\"}";
    protected static final String QR_UID1 = "{\"type\":\"1760/16\",\"mac\":\"00:11:22:33:44:55\",\"uid\":\"UID1\",\"channel\":2,"
            + "\"service\":\"Flat 2\",\"token\":\"qr-token\",\"lowpower\":false,\"purpose\":\"local\"}";

    /** Two users (u2 with a GDPR statement pending), a reachable 1760/16 and an unreachable 1083/83 with their services. */
    protected static final String SEED = """
            {"users":[{"id":"u1","email":"anna@example.org","password":"secret","name":"Anna","surname":"Rossi",
                       "pending_gdpr":[],"sip":{"username":"app-u1","password":"pw1"}},
                      {"id":"u2","email":"bruno@example.org","password":"pw2","name":"","surname":"",
                       "pending_gdpr":["privacy"],"sip":{"username":"app-u2","password":"pw2"}}],
             "devices":[{"uid":"UID1","mac":"00:11:22:33:44:55","type":"1760/16","status":"WORKING","name":"Via Roma 1",
                         "reachable":true,"sip_username":"dev-UID1","sip_password":"pw"},
                        {"uid":"UID2","mac":"66:77:88:99:AA:BB","type":"1083/83","status":"MAINTENANCE","name":"Gate",
                         "reachable":false,"sip_username":"dev-UID2","sip_password":"pw"}],
             "services":[{"id":"s1","name":"Home","type":"SER_1760_16","device_uid":"UID1","channel":1,"owner":"u1",
                          "shared_with":[],"shareable":true},
                         {"id":"mt1","name":"Maintenance","type":"SER_MAINTENANCE","device_uid":"UID1","channel":0,"owner":"u1"},
                         {"id":"s2","name":"Garage","type":"SER_1060","device_uid":"UID2","channel":1,"owner":"u1",
                          "shared_with":[],"shareable":true}]}""";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected CloudStandIn cloud;
    protected DeviceStandIns devices;

    /** User u1 (name, pending GDPR) and service s1 (type) of device UID1 with its contacts, alarms and missed calls. */
    protected static String seed(String name, String gdpr, String type, String contacts, String alarms, String missedCalls) {
        return """
            {"users":[{"id":"u1","email":"anna@example.org","password":"secret","name":%s,"surname":"Rossi","pending_gdpr":%s,
                       "sip":{"username":"app-u1","password":"pw1"}}],
             "devices":[{"uid":"UID1","type":"1760/16","mac":"00:11:22:33:44:55","name":"Via Roma 1","sip_username":"dev-UID1","sip_password":"pw",
                         "contacts":%s,"alarms":%s,"missed_calls":%s}],
             "services":[{"id":"s1","name":"Home","type":"%s","device_uid":"UID1","channel":1,"owner":"u1"}]}
            """.formatted(name, gdpr, contacts, alarms, missedCalls, type);
    }

    /** Fresh SDK singletons (they outlive a test in Robolectric's class loader), before the test's own fields. */
    protected SignedInApp() {
        try {
            for (Class<?> c : new Class<?>[]{UCFCloudManager.class, UCFServiceManager.class, UCFCallManager.class, UCFDeviceTestManager.class, UCFDeviceFwUpgradeManager.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Main.isExiting = false;
        // Android creates the service that the application starts.
        Robolectric.buildService(UCFAppService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // A call comes to a locked phone; call screens show over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    @After
    public void stopStandIns() {
        if (cloud != null) cloud.stop();
        if (devices != null) devices.stop();
    }

    protected void start(String seed) {
        cloud = CloudStandIn.start(Seed.parse(seed));
        devices = DeviceStandIns.start(Seed.parse(seed));
        UCFCustoms.getInstance().setCloudServer(cloud.url());
        UCFCustoms.getInstance().setSipServer(devices.sipServerAddress());
    }

    /** Runs the main looper and its clock until done (HTTP answers come from other threads), maxMillis at most; tells whether done. */
    protected static boolean idleUntil(BooleanSupplier done, long maxMillis) {
        for (long end = System.currentTimeMillis() + maxMillis; !done.getAsBoolean() && System.currentTimeMillis() < end; pause(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The same with the clock standing still. */
    protected static boolean settle(BooleanSupplier done, long maxMillis) {
        for (long end = System.currentTimeMillis() + maxMillis; !done.getAsBoolean() && System.currentTimeMillis() < end; pause(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until done, the clock moving along; fails after 10 s. */
    protected static void await(BooleanSupplier done) {
        assertTrue(idleUntil(done, 10000));
    }

    /** Logs in through the cloud client and returns the result code. */
    protected int cloudLogin(String email, String password) {
        int[] code = {Integer.MIN_VALUE};
        UCFCloudManager.getInstance(app).login(email, password, new ICloudManagerListener() {
            @Override
            public void onLoginResult(int retCode) {
                code[0] = retCode;
            }
        });
        await(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    protected void loginAnna() {
        assertEquals(0, cloudLogin("anna@example.org", "secret"));
    }

    /** The next service list from the cloud, into UCFServiceManager. */
    protected void getServices() {
        int[] code = {Integer.MIN_VALUE};
        UCFCloudManager.getInstance(app).getServices(new ICloudManagerListener() {
            @Override
            public void onGetServicesResult(int retCode) {
                code[0] = retCode;
            }
        });
        await(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
    }

    /** Fills Login and taps it; returns once the cloud has answered. */
    protected Login login(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        submit(login, email, password);
        idleUntil(() -> login.isFinishing() || shownAlert() != null, 10000);
        return login;
    }

    /** Types the e-mail and password into Login and taps login, as the user would. */
    protected static void submit(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Signs the seeded user in and opens Main as Login asks, once SIP registration and the devices' data are in. */
    protected ActivityController<Main> signedInMain(String seed) {
        start(seed);
        login("anna@example.org", "secret");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
        idleUntil(() -> !UCFServiceManager.getInstance().getAllServices().isEmpty() && main.get().findViewById(R.id.intercom).getVisibility() == View.VISIBLE, 10000);
        return main;
    }

    /** Signs the seeded user in through Login, leaves out the Main it opens and loads the services. */
    protected void signIn(String seed) {
        start(seed);
        login("anna@example.org", "secret");
        while (started() != null) {
            // drops the Main that Login opened
        }
        getServices();
    }

    /** The screen created with the extras given as name, value, ... */
    protected <T extends Activity> T open(Class<T> cls, String... extras) {
        Intent intent = new Intent(app, cls);
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The message dialog on show (not a progress dialog), or null. */
    protected static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    protected static String dialogMessage() {
        AlertDialog dialog = shownAlert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The next activity the app started (the action of a system screen), or null. */
    protected static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
