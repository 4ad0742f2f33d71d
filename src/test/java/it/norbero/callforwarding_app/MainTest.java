/*
 * Checks Main, the home screen, against a seeded signed-in app. The cases cover routing to Login
 * or Register when the profile is incomplete, the registration status icons and progress dialog,
 * and which buttons are shown. They also cover the screens those buttons open, the permission and
 * notification dialogs, and the screen chosen for an ongoing call. Each test signs in with seed
 * data, changes device, telephony or service state through the SDK singletons and Robolectric
 * shadows, then checks the started activity, toast or dialog.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import it.norbero.callforwarding_app.settings.Settings;
import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_app.settings.useraccount.Register;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends SignedInApp {

    /**
     * The last seed argument holds one missed call whose caller is "Entrance". MissedCalls later
     * shows that caller as its title.
     */
    private static final String DATA = seed("\"Anna\"", "[]", "SER_1760_16", "[" + CALLING_STATION + "]", "[]",
            "[{\"id\":\"m1\",\"caller\":\"Entrance\",\"date_time\":1766000000}]");

    /** The drawable of the status image, then of the connection icon. */
    private static List<Integer> status(Main main) {
        // Compares the resource ids the drawables were created from, so the pair can be checked
        // against expected drawables in one assertEquals.
        return List.of(shadowOf(((ImageView) main.findViewById(R.id.registration_status)).getDrawable()).getCreatedFromResId(),
                shadowOf(((ImageView) main.findViewById(R.id.registration_icon)).getDrawable()).getCreatedFromResId());
    }

    private static boolean shown(Main main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the class name of the activity the click started, or null when it started none.
     */
    private static String click(Main main, int id) {
        main.findViewById(id).performClick();
        return started();
    }

    @Test
    public void userWithGdprStatementsGoesToRegisterWhichCompletesTheProfile() throws Exception {
        // The seeded user has no name and a "privacy" statement. After login, and whenever Main is
        // built, Register is started and Main finishes at once.
        start(seed("null", "[\"privacy\"]", "SER_1760_16", "[]", "[]", "[]"));
        login("anna@example.org", "secret");
        assertEquals(Register.class.getName(), started());
        assertTrue(Robolectric.buildActivity(Main.class).setup().get().isFinishing());
        assertEquals(Register.class.getName(), started());

        Register register = Robolectric.buildActivity(Register.class).setup().get();
        assertEquals("privacy", ((TextView) register.findViewById(R.id.tv_content)).getText().toString());
        ((EditText) register.findViewById(R.id.name)).setText("Anna");
        ((EditText) register.findViewById(R.id.surname)).setText("Rossi");
        // Finishing without accepting the terms shows the mandatory-terms alert. Once they are
        // checked, Register finishes, Main is started and the cloud user has the entered name.
        register.findViewById(R.id.finish).performClick();
        assertEquals(app.getString(R.string.wizard_error_mandatory_terms_not_accepted), shadowOf(shownAlert()).getMessage().toString());
        ((CheckBox) register.findViewById(R.id.accept_terms)).setChecked(true);
        register.findViewById(R.id.finish).performClick();
        idleUntil(register::isFinishing, 5000);
        assertEquals(Main.class.getName(), started());
        assertEquals("Anna", UCFCloudManager.getInstance(app).getCurrentUser().getName());
    }

    @Test
    public void notSignedInGoesToLoginAndAUserWithoutANameToRegister() throws Exception {
        start(seed("null", "[]", "SER_1760_16", "[]", "[]", "[]"));
        // With no name and no statements, an unsigned Main starts Login. After login, Main goes to
        // Register instead.
        assertTrue(Robolectric.buildActivity(Main.class).setup().get().isFinishing());
        assertEquals(Login.class.getName(), started());
        login("anna@example.org", "secret");
        // Discards the activity started by login, so the next started() sees Main's choice.
        started();
        assertTrue(Robolectric.buildActivity(Main.class).setup().get().isFinishing());
        assertEquals(Register.class.getName(), started());
    }

    @Test
    public void statusFollowsRegistrationAndProgressTurnsRedAfter10sWhileHoldingSettingsOpensCommand() throws Exception {
        Main main = signedInMain(DATA).get();
        assertEquals(List.of(R.drawable.status_green, R.drawable.connection_on), status(main));
        assertTrue(shown(main, R.id.intercom));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // While the screen is off, a RegistrationProgress change leaves both icons as they were.
        shadowOf(power).setIsInteractive(false); // screen off: changes are ignored
        UCFManager.getInstance().getLinphoneCore().setRegistrationState(RegistrationState.RegistrationProgress, "");
        // The condition is never true and the limit is 0, so this only runs what is already
        // queued.
        idleUntil(() -> false, 0);
        assertEquals(List.of(R.drawable.status_green, R.drawable.connection_on), status(main));
        shadowOf(power).setIsInteractive(true);
        // A failed registration turns the status red and the connection icon off, and it hides the
        // intercom and CCTV buttons.
        UCFManager.getInstance().getLinphoneCore().setRegistrationState(RegistrationState.RegistrationFailed, "Forbidden");
        idleUntil(() -> false, 0);
        assertEquals(List.of(R.drawable.status_red, R.drawable.connection_off), status(main));
        assertFalse(shown(main, R.id.intercom) || shown(main, R.id.cctv));

        UCFManager.getInstance().getLinphoneCore().setRegistrationState(RegistrationState.RegistrationProgress, "");
        idleUntil(() -> false, 0);
        // RegistrationProgress opens a progress dialog. Waiting up to 20 s covers the 10 s after
        // which the status turns red and the dialog closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        View settings = main.findViewById(R.id.settings);
        // The view is marked pressed before the long click, as a held finger would leave it.
        // Holding settings opens Command.
        settings.setPressed(true);
        settings.performLongClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        assertFalse(progress.isShowing());
        assertEquals(R.drawable.status_red, (int) status(main).get(0));
        assertEquals(Command.class.getName(), started());
    }

    @Test
    public void commandSetsTheCloudServerThatPicksMainsWallpaper() {
        Command command = open(Command.class);
        // The same command twice sets the server and then reports it already done. A blank entry
        // is not valid.
        String[] typed = {"cloud a dev", "cloud a dev", " "};
        int[] shown = {R.string.cf_command_set_golmar_cloud_dev, R.string.cf_command_set_golmar_cloud_dev_already_done, R.string.cf_command_not_valid};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) command.findViewById(R.id.command_edit)).setText(typed[i]);
            command.findViewById(R.id.confirm).performClick();
            assertEquals(app.getString(shown[i]), ShadowToast.getTextOfLatestToast());
        }
        // A Main that is only created already shows the wallpaper of the server chosen through
        // Command.
        Main main = Robolectric.buildActivity(Main.class).create().get();
        assertEquals(R.drawable.wallpaper_golmar_dev, shadowOf(main.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void buttonsFollowTheDevicesDataAndOpenTheirScreens() throws Exception {
        Main main = signedInMain(DATA).get();
        // At first CCTV and missed calls are shown and the alarm log is hidden. An alarm pushed by
        // the device makes the alarm log appear.
        assertTrue(shown(main, R.id.cctv) && shown(main, R.id.missedcalls) && !shown(main, R.id.alarmlog));
        JSONObject alarm = new JSONObject();
        alarm.put("id", "a9");
        devices.device("UID1").pushAlarm(alarm);
        idleUntil(() -> shown(main, R.id.alarmlog), 5000);
        assertTrue(shown(main, R.id.alarmlog));

        assertEquals(About.class.getName(), click(main, R.id.button_info));
        assertEquals(AutoInsertions.class.getName(), click(main, R.id.cctv));
        assertEquals(Alarms.class.getName(), click(main, R.id.alarmlog));
        assertEquals(Intercoms.class.getName(), click(main, R.id.intercom));
        assertEquals(Settings.class.getName(), click(main, R.id.settings));
        assertEquals(MissedCalls.class.getName(), click(main, R.id.missedcalls));
        // MissedCalls shows the seeded caller as its title and the service name "Home" as its
        // subtitle.
        MissedCalls missedCalls = Robolectric.buildActivity(MissedCalls.class).setup().get();
        assertEquals("Entrance", ((TextView) missedCalls.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Home", ((TextView) missedCalls.findViewById(R.id.tv_subtitle)).getText().toString());

        // While a phone call is off hook, the intercom button starts nothing and shows a toast
        // instead.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(click(main, R.id.intercom));
        assertEquals(app.getString(R.string.cf_intercom_alert_phonecall), ShadowToast.getTextOfLatestToast());

        // With no contacts for service s1, the CCTV button toasts instead of opening
        // AutoInsertions.
        UCFServiceManager.getInstance().setServiceContacts("s1", List.of());
        assertNull(click(main, R.id.cctv));
        assertEquals("No devices to call!", ShadowToast.getTextOfLatestToast());

        // The cloud services are cleared, so s1 is found again only after the reload the status
        // dialog triggers.
        UCFServiceManager.getInstance().setCloudServices(new ArrayList<>());
        main.findViewById(R.id.status).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> UCFServiceManager.getInstance().getServiceById("s1") != null, 5000);
        assertEquals("Home", UCFServiceManager.getInstance().getServiceById("s1").getName());
    }

    @Test
    public void firstStartOpensPermissionsAndRefusedOnesShowTheMessage() throws Exception {
        // A denied camera permission makes the first start open Permissions.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        ActivityController<Main> main = signedInMain(DATA);
        assertEquals(Permissions.class.getName(), started());
        Robolectric.buildActivity(Permissions.class).setup();
        // Main is paused and resumed with the request still pending. It then shows the
        // not-accepted alert, whose positive button reads OK.
        started(); // the system's permission dialog, left unanswered
        main.pause().resume();
        AlertDialog dialog = shownAlert();
        assertEquals(app.getString(R.string.user_permissions_not_accepted), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.button_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button opens the app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> false, 0);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started());
    }

    @Test
    public void notificationIntentsShowTheirDialogs() throws Exception {
        ActivityController<Main> main = signedInMain(DATA);
        Bundle push = new Bundle();
        push.putString("message", "Maintenance tonight");
        // A push with a "message" posts a notification whose content intent opens Main with that
        // message.
        Robolectric.buildService(UCFFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent notification = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), notification.getComponent().getClassName());
        // The first delivery shows the message. The same intent, delivered again after dismissal,
        // shows nothing.
        main.newIntent(notification);
        assertEquals("Maintenance tonight", shadowOf(shownAlert()).getMessage().toString());
        shownAlert().dismiss();
        main.newIntent(notification);
        assertNull(shownAlert());

        // Each unreachable device is listed as "  - " + name + a line break, and the positive
        // button reloads the services.
        main.newIntent(new Intent(app, Main.class).putStringArrayListExtra("unreachable_devices", new ArrayList<>(List.of("Via Roma 1"))));
        AlertDialog dialog = shownAlert();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("  - Via Roma 1\n"));
        UCFServiceManager.getInstance().setCloudServices(new ArrayList<>());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> UCFServiceManager.getInstance().getServiceById("s1") != null, 5000);
        assertEquals("Home", UCFServiceManager.getInstance().getServiceById("s1").getName());

        // Started with the list: it is shown once, not again at the next resume.
        ActivityController<Main> reached = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)
                .putStringArrayListExtra("unreachable_devices", new ArrayList<>(List.of("Via Roma 1")))).setup();
        shownAlert().dismiss();
        // The alert for an unreachable list given at start is not shown again on the next resume.
        reached.pause().resume();
        assertNull(shownAlert());
    }

    /** Main back on top, as after the screen it opened; returns what it opens. */
    private static String resumed(ActivityController<Main> main) {
        // Runs queued work, then pauses and resumes Main so it checks the call state again.
        idleUntil(() -> false, 0);
        main.pause().resume();
        return started();
    }

    @Test
    public void callCheckOpensTheScreenOfTheCall() throws Exception {
        ActivityController<Main> main = signedInMain(seed("\"Anna\"", "[]", "SER_1760_16",
                "[" + CALLING_STATION + ",{\"id\":\"c2\",\"name\":\"Porter\",\"call_type\":\"intercom\"}]", "[]", "[]"));
        UCFCallManager calls = UCFCallManager.getInstance();
        // The device calls the app from contact c1. Main is brought up first and, once resumed,
        // opens IncomingCall, then InCall after the call is accepted.
        devices.device("UID1").callApp("app-u1", "c1");
        idleUntil(calls::isCallRinging, 5000);
        assertEquals(Main.class.getName(), started());
        assertEquals(IncomingCall.class.getName(), resumed(main));
        calls.acceptActiveCall();
        assertEquals(InCall.class.getName(), resumed(main));
        calls.terminateActiveCall();
        // An outgoing call to intercom c2 opens InCall, while a call to calling station c1 opens
        // AutoInsertion.
        calls.callContact("c2");
        assertEquals(InCall.class.getName(), resumed(main));
        calls.terminateActiveCall();
        calls.callContact("c1");
        assertEquals(AutoInsertion.class.getName(), resumed(main));
    }
}
