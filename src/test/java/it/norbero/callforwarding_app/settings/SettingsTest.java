/*
 * Tests the settings screens against the signed-in app that SignedInApp prepares. Before each
 * test, signIn loads SEED, signs u1 in through Login, drops the Main that Login opened and loads
 * the services. Each test then opens screens directly, with open or an ActivityController, clicks
 * entries and feeds sub-screen results back through receiveResult. It asserts on the started
 * intents, view states and SDK singletons. Where the effect of a setting shows only in Main, the
 * test builds a fresh Main afterwards and waits for its reaction: logout on exit, the orange
 * status icon, or the channel info it sends.
 */
package it.norbero.callforwarding_app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.servicemanagement.services.Services;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class SettingsTest extends SignedInApp {

    @Before
    public void signIn() {
        signIn(SEED);
    }

    /** Clicks the entry and checks that it opened the screen for a result. */
    private static IntentForResult opens(Activity activity, int entry, Class<?> screen) {
        // The click and the read form a pair. getNextStartedActivityForResult takes the intent off
        // the queue, so each call sees the intent from its own click. If a click starts nothing,
        // started is null and the next line throws instead of failing the assertion.
        activity.findViewById(entry).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void entriesOpenTheirScreensAndASubScreenResultClosesSettings() throws Exception {
        Settings settings = open(Settings.class);
        opens(settings, R.id.user_account, UserAccount.class);
        opens(settings, R.id.installation_maintenance, InstallationMaintenance.class);
        opens(settings, R.id.app_configuration, AppConfiguration.class);
        IntentForResult sub = opens(settings, R.id.service_management, ServiceManagement.class);
        // RESULT_CANCELED from the sub-screen leaves Settings open. RESULT_FIRST_USER, the value
        // 1, makes Settings finish with RESULT_OK, so a close request from below passes on upward.
        shadowOf(settings).receiveResult(sub.intent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isFinishing());
        shadowOf(settings).receiveResult(sub.intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The name line joins the seeded name and surname with a space: "Anna" and "Rossi" give
        // "Anna Rossi".
        UserAccount account = open(UserAccount.class);
        assertEquals("Anna Rossi|anna@example.org", ((TextView) account.findViewById(R.id.tv_name)).getText() + "|"
                + ((TextView) account.findViewById(R.id.tv_email)).getText());
    }

    @Test
    public void serviceManagementOpensSipIdAndChannelsAndIsDisabledWhileATestOrAnUpgradeRuns() throws Exception {
        // A controller is used so that pause and resume can be driven. Each state change below is
        // followed by a pause and resume before the entry is read.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        View entry = controller.get().findViewById(R.id.service_management);
        // The base constructor nulls the SDK singletons' instances, so the statuses set here do
        // not reach the next test. An ACTIVATED test disables the entry, a firmware download at 10
        // disables it too, and only after reset does it come back.
        UCFDeviceTestManager.getInstance().setStatus(UCFDeviceTestManager.Status.ACTIVATED);
        controller.pause().resume();
        assertFalse(entry.isEnabled());
        UCFDeviceTestManager.getInstance().setStatus(UCFDeviceTestManager.Status.NONE);
        UCFDeviceFwUpgradeManager.getInstance().onDeviceFwStatusReceived(UCFDeviceFwUpgradeManager.DeviceFwStatus.DOWNLOADING, 10);
        controller.pause().resume();
        assertFalse(entry.isEnabled());
        UCFDeviceFwUpgradeManager.getInstance().reset();
        controller.pause().resume();
        assertTrue(entry.isEnabled());

        ServiceManagement management = open(ServiceManagement.class);
        opens(management, R.id.sip_id, SipId.class);
        IntentForResult sub = opens(management, R.id.device_channels, Services.class);
        // The channels info line is visible here on the default model. The MAX test below expects
        // it GONE.
        assertEquals(View.VISIBLE, management.findViewById(R.id.device_channels_info).getVisibility());
        shadowOf(management).receiveResult(sub.intent, 1, null);
        assertTrue(management.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(management).getResultCode());
        // SipId shows the SIP username from u1's seed entry, app-u1.
        assertEquals("app-u1", ((TextView) open(SipId.class).findViewById(R.id.current_sip_id)).getText().toString());
    }

    @Test
    public void onAMaxDeviceInstallationAndDeviceChannelsAreHidden() throws Exception {
        // The model is set before the screens are created. Both Settings and ServiceManagement are
        // opened after it.
        ShadowBuild.setModel("Phone MAX");
        assertEquals(View.GONE, open(Settings.class).findViewById(R.id.installation_maintenance).getVisibility());
        ServiceManagement management = open(ServiceManagement.class);
        assertEquals(View.GONE, management.findViewById(R.id.device_channels).getVisibility());
        assertEquals(View.GONE, management.findViewById(R.id.device_channels_info).getVisibility());
    }

    @Test
    public void exitSetsMainsExitFlagAndMainThenLogsOutStopsTheServiceAndCloses() throws Exception {
        // Exit only sets the static Main.isExiting flag, which the base constructor resets to
        // false, and finishes Settings. The logout and service stop happen in the Main built next.
        Settings settings = open(Settings.class);
        settings.findViewById(R.id.exit).performClick();
        assertTrue(Main.isExiting);
        assertTrue(settings.isFinishing());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Main finishes on its own once it sees the flag; await allows up to 10 s of looper time
        // for the cloud logout to answer.
        await(main.get()::isFinishing);
        assertFalse(UCFCloudManager.isLoggedIn());
        assertEquals(UCFAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After finishing, Main starts no further activity, for example no Login screen.
        assertNull(started());
        main.pause();
    }

    @Test
    public void appConfigurationNameTagIsWhatMainSendsAndIncomingOffTurnsMainOrange() throws Exception {
        AppConfiguration config = open(AppConfiguration.class);
        CompoundButton incoming = config.findViewById(R.id.accept);
        // Incoming calls start accepted. Turning them off and saving returns RESULT_OK. The fresh
        // Main must then show status_orange_blink as its registration icon.
        assertTrue(incoming.isChecked());
        incoming.setChecked(false);
        ((EditText) config.findViewById(R.id.name_tag_edit_1)).setText("Anna 3B");
        config.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        ImageView status = main.get().findViewById(R.id.registration_status);
        await(() -> status.getDrawable() != null && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.status_orange_blink);
        String[] sent = {null};
        // An anonymous UCFDevice records the userNumber that Main passes to setChannelInfo. Main
        // sends the saved name tag in that argument, so sent[0] becomes "Anna 3B".
        InstallationMaintenance.setDevice(new UCFDevice() {
            @Override
            public void setChannelInfo(Context context, String userNumber, String userName, ICloudDeviceActionListener listener) {
                sent[0] = userNumber;
            }
        });
        main.get().updateChannelInfo();
        main.pause();
        // The static device is cleared before the assertion, so it is cleared even when the
        // assertion fails.
        InstallationMaintenance.setDevice((UCFDevice) null);
        assertEquals("Anna 3B", sent[0]);
    }
}
