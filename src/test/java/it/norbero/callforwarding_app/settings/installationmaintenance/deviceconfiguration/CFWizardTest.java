/*
 * Drives the device-configuration wizard screen by screen under Robolectric: tests tap buttons,
 * type into fields and check the toast, dialog or next page each action leads to. The pages list
 * keeps every activity opened in the current test in opening order, so top() is always the newest
 * and page(...) appends the one it opened; helper calls must follow the order in which the pages
 * actually open. Failure paths are forced by pointing the cloud or device-configuration server on
 * the shared UCFCustoms singleton at DEAD, then back at the base's cloud or endpoint server before
 * the flow goes on. Results are read back from the UCFConfiguration and UCFDeviceTestManager
 * singletons and from the JSON the endpoint received.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.Settings;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallerTestBase;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class CFWizardTest extends InstallerTestBase {
    /**
     * The three info sub-pages that sit between step 1 and step 2, in the order they open; the
     * array is built raw, which needs the unchecked suppression because a generic array can't be
     * created directly. toStep3 reads one text id per entry, so its infoTexts must have at least
     * INFO.length elements.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] INFO = new Class[]{CFWizardStep2InfoSub1.class, CFWizardStep2InfoSub2.class, CFWizardStep2InfoSub3.class};
    /**
     * JUnit 4 makes a new test instance for each test, so this list starts empty every time; index
     * 0 is the first page the test built.
     */
    private final List<Activity> pages = new ArrayList<>();

    /** The page that the top page opened, now on top. */
    private <T extends Activity> T page(Class<T> expected) {
        // Adding the page here is what makes the following top() calls return it.
        T page = next(top(), expected);
        pages.add(page);
        return page;
    }

    private Activity top() {
        // Throws IndexOutOfBoundsException when no page has been added yet, so every test adds its
        // first activity before calling top() or page().
        return pages.get(pages.size() - 1);
    }

    /** Types the values into the fields (id, value, ...) and taps Next. */
    private static void fill(Activity a, Object... fields) {
        // Fields alternate view id and text, so the loop steps by two; an odd count fails at
        // fields[i + 1], and an id whose view isn't an EditText fails the cast. Every field is
        // filled before the single tap on Next, so validation sees them all together.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        click(a, R.id.next_button);
    }

    private void toast(int id) {
        // Only the latest toast is compared, so call this right after the action that should show
        // it.
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    private static String content(Activity a) {
        return ((TextView) a.findViewById(R.id.content)).getText().toString();
    }

    /** From Settings through the menu, step 1, the info pages and the scan of a local code, to step 3. */
    private CFWizardStep3 toStep3(int button, String uid, String type, int... infoTexts) {
        // setup() runs the create, start and resume lifecycle, so Settings can be clicked at once;
        // it becomes pages[0], the first page that unwind later finishes.
        pages.add(Robolectric.buildActivity(Settings.class).setup().get());
        click(pages.get(0), R.id.installation_maintenance);
        click(page(InstallationMaintenance.class), R.id.device_configuration);
        click(page(CFWizardStep1.class), button);
        // Each info page must show the text given for its position; Next on the last one opens
        // step 2.
        for (int i = 0; i < INFO.length; i++) {
            assertEquals(text(infoTexts[i]), content(page(INFO[i])));
            click(top(), R.id.next_button);
        }
        // A local-mode code for this device type is the one accepted on step 2; the tests below
        // show the other modes and wrong types ending in error dialogs.
        scan(page(CFWizardStep2.class), qr(type, uid, "local", false));
        CFWizardStep3 step3 = page(CFWizardStep3.class);
        // Step 3 must arrive with the installation name already filled, built from the scanned
        // uid.
        assertEquals("Via Roma " + uid, ((EditText) step3.findViewById(R.id.deviceinstallationname_edit)).getText().toString());
        return step3;
    }

    @Test
    public void wizardFor1760_1XOverWifiSendsTheConfigurationAndUnwindsToSettings() {
        // HIGH is set first so step 10 can be checked to preselect it, and then changed.
        UCFConfiguration.getInstance().setVideoquality(EVideoQuality.HIGH);
        CFWizardStep3 step3 = toStep3(R.id.cfw_1760_15_16_18_19_button, "UID1", "1760/16", R.string.cf_content_step2_info_1760_1X_sub1,
                R.string.cf_content_step2_info_1760_1X_sub2, R.string.cf_content_step2_info_1760_1X_sub3);
        // A blank name gives the missing-name toast, while a name containing '#' is refused as
        // invalid; the user stays on step 3 in both cases.
        fill(step3, R.id.deviceinstallationname_edit, " ");
        toast(R.string.cf_missing_devicename);
        fill(step3, R.id.deviceinstallationname_edit, "Flat #3");
        toast(R.string.cf_invalid_devicename);
        // With the cloud unreachable, step 3 shows the not-reachable dialog; after the server is
        // restored, a second tap succeeds with the name still in the field.
        UCFCustoms.getInstance().setCloudServer(DEAD);
        fill(step3, R.id.deviceinstallationname_edit, "Casa Rossi");
        assertEquals(text(R.string.wizard_error_server_not_reachable), dialogMessage());
        UCFCustoms.getInstance().setCloudServer(cloud.url());
        click(step3, R.id.next_button);
        assertEquals("Casa Rossi", UCFDeviceTestManager.getInstance().getDeviceInstallationName());

        // The 1760/1X group shows the step-5 text whose resource is named for the 12050250.
        assertEquals(text(R.string.cf_content_step5_cfw_12050250), content(page(CFWizardStep5.class)));
        click(top(), R.id.next_button);
        // An empty SSID gives a toast and keeps step 7 on top, so the retry uses top().
        fill(page(CFWizardStep7.class), R.id.edit_ssid, "");
        toast(R.string.cf_insert_wifi);
        fill(top(), R.id.edit_ssid, "HomeNet");
        // End time 25:00 is refused; 06:30 is accepted, giving a window from 22:00 across
        // midnight, which shows up later as wifi_off_to.
        click(page(CFWizardStep8.class), R.id.switch_off);
        fill(top(), R.id.start_time1, "22:00", R.id.end_time1, "25:00");
        toast(R.string.cf_alert_set_interval);
        fill(top(), R.id.end_time1, "06:30");
        click(page(CFWizardStep9.class), R.id.radio_advanced);
        // Advanced IP with DNS left empty gives the fill-fields toast; the retry types only DNS
        // because the other three fields keep their text.
        fill(top(), R.id.edit_address, "192.168.1.50", R.id.edit_mask, "255.255.255.0", R.id.edit_gateway, "192.168.1.1");
        toast(R.string.cf_fill_fields);
        fill(top(), R.id.edit_dns, "192.168.1.1");
        assertTrue(((RadioButton) page(CFWizardStep10.class).findViewById(R.id.radio_high)).isChecked());
        click(top(), R.id.radio_medium);
        click(top(), R.id.next_button);
        // The radio choice reaches UCFConfiguration once Next is tapped on step 10.
        assertEquals(EVideoQuality.MEDIUM, UCFConfiguration.getInstance().getVideoquality());

        // On this path step 13 opens right after step 10.
        CFWizardStep13 step13 = page(CFWizardStep13.class);
        assertEquals(text(R.string.cf_content_step13_1760_16), content(step13));
        // A failed send shows the sending-failed dialog and starts no activity, so the user can
        // retry from step 13.
        UCFCustoms.getInstance().setDeviceConfigurationServer(DEAD);
        click(step13, R.id.next_button);
        assertEquals(text(R.string.cf_sending_failed), dialogMessage());
        assertNull(shadowOf(step13).getNextStartedActivityForResult());
        UCFCustoms.getInstance().setDeviceConfigurationServer(endpoint.url());
        click(step13, R.id.next_button);
        JSONObject sent = endpoint.received().get(0);
        // Five sent fields are joined into one string so a single assert checks them all:
        // installation name, SSID, wifi-off end time, static IP address and video quality.
        assertEquals("Casa Rossi HomeNet 06:30 192.168.1.50 MEDIUM", sent.get("installation_name") + " " + sent.get("wifi_ssid") + " "
                + sent.get("wifi_off_to") + " " + sent.get("ip_address") + " " + sent.get("video_quality"));
        assertTrue(sent.get("sip_accounts").toString().contains("dev-UID1"));

        // Next on step 14 marks the device as configured.
        click(page(CFWizardStep14.class), R.id.next_button);
        assertTrue(UCFDeviceTestManager.getInstance().isDeviceConfigured());
        // Every opened page, Settings included, must end finishing with RESULT_OK once unwound.
        unwind(pages.toArray(new Activity[0]));
        for (Activity page : pages) {
            assertTrue(page.isFinishing() && shadowOf(page).getResultCode() == Activity.RESULT_OK);
        }
    }

    @Test
    public void wizardFor1760_31WiredSkipsTheWifiOffPage() {
        // Next is tapped on step 3 with its prefilled name left as it is.
        click(toStep3(R.id.cfw_1760_31_32_33_button, "UID3", "1760/31", R.string.cf_content_step2_info_1760_31_sub1,
                R.string.cf_content_step2_info_1760_31_sub2, R.string.cf_content_step2_info_1760_31_sub3), R.id.next_button);
        CFWizardStep5 step5 = page(CFWizardStep5.class);
        assertEquals(text(R.string.cf_content_step5_cfw_1760_31, "AABBC3"), content(step5));
        click(step5, R.id.next_button);
        // Choosing wired on step 7 leads straight to step 9, skipping step 8, which the WiFi path
        // above visits.
        click(page(CFWizardStep7.class), R.id.radio_wired);
        click(top(), R.id.next_button);
        page(CFWizardStep9.class);
    }

    @Test
    public void step2ShowsEachErrorAndRetriesAccountCreation() {
        // Recreated while the scanned device's accounts were being created: the creation starts again for it.
        InstallationMaintenance.setDevice(EDeviceType.CFW_12050250).setScannedQRCode(qr("1760/16", "UID1", "local", false));
        // The static flag makes the new step 2 act as if it were recreated while accounts were
        // being created for the code set on the line above; it must then open step 3 by itself
        // within 5000 ms.
        CFWizardStep2.showingProgressDialog = true;
        CFWizardStep2 recreated = Robolectric.buildActivity(CFWizardStep2.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(recreated).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(CFWizardStep3.class.getName(), shadowOf(recreated).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        CFWizardStep2 step2 = Robolectric.buildActivity(CFWizardStep2.class).setup().get();
        // Each pair is a scanned text and the dialog it must show: an unparsable string, a code of
        // a type the selected CFW_12050250 rejects, remote and activation modes, and an unknown
        // uid, whose message is the generic error followed by error 001 in brackets.
        String[][] cases = {{"not a code", text(R.string.wizard_error_qrcode_not_valid)},
                {qr("1760/31", "UID3", "local", false), text(R.string.wizard_error_qrcode_not_valid)},
                {qr("1760/16", "UID1", "remote", false), text(R.string.cf_error_config_device_not_config)},
                {qr("1760/16", "UID1", "activation", false), text(R.string.cf_error_config_device_for_association)},
                {qr("1760/16", "NONE", "local", false), text(R.string.error) + " (" + text(R.string.error_001) + ")"}};
        for (String[] c : cases) {
            scan(step2, c[0]);
            // The scanned text is the assertion message, so a failure names the case that broke.
            assertEquals(c[0], c[1], dialogMessage());
            // The dialog is answered before the next case, so dialogMessage() reads the new
            // dialog.
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        UCFCustoms.getInstance().setCloudServer(DEAD);
        scan(step2, qr("1760/16", "UID1", "local", false));
        // With the cloud dead, no dialog appears through five idle periods of 2000 ms (10 s in
        // all); only after them does the not-reachable error show.
        for (int retry = 0; retry < 5; retry++) {
            assertNull(dialogMessage());
            idleFor(2000);
        }
        assertEquals(text(R.string.wizard_error_server_not_reachable), dialogMessage());
    }

    @Test
    public void step11ChecksTheAlarmTextAndGoesOnThroughStep12() {
        // The static prefix is derived from Step1's class name, e.g. ...CFWizardStep1 becomes
        // ...CFWizardStep, because this test builds step 11 directly rather than reaching it
        // through the menu.
        InstallationMaintenance.CF_ACTIVTY_PREFIX = CFWizardStep1.class.getName().replace("Step1", "Step");
        InstallationMaintenance.setDevice(EDeviceType.CFW_1760_16);
        CFWizardStep11 step11 = Robolectric.buildActivity(CFWizardStep11.class).setup().get();
        // Step 11 is added by hand so page() can find what it opens.
        pages.add(step11);
        // An empty text gives the missing toast and "Fire!!" the invalid toast; "Fire" is accepted
        // and stored in UCFConfiguration.
        fill(step11, R.id.alarm_textname_edit, "");
        toast(R.string.cf_missing_alarmtext);
        fill(step11, R.id.alarm_textname_edit, "Fire!!");
        toast(R.string.cf_invalid_alarmtext);
        fill(step11, R.id.alarm_textname_edit, "Fire");
        assertEquals("Fire", UCFConfiguration.getInstance().getAlarm());
        click(page(CFWizardStep12.class), R.id.next_button);
        page(CFWizardStep13.class);
    }

    @Test
    public void buttonsWaitForTheRegistrationAndDevicesWithoutAFlowStayOnStep1() {
        // After create() alone the button is still disabled; it becomes enabled only after start,
        // resume and settle().
        ActivityController<CFWizardStep1> c = Robolectric.buildActivity(CFWizardStep1.class).create();
        assertFalse(c.get().findViewById(R.id.cfw_1760_15_16_18_19_button).isEnabled());
        CFWizardStep1 step1 = c.start().resume().get();
        settle();
        assertTrue(step1.findViewById(R.id.cfw_1760_15_16_18_19_button).isEnabled());
        // Each of these five device buttons starts no activity, so step 1 stays on top.
        for (int button : new int[]{R.id.cfw_XXXX58_button, R.id.cfw_1XXX58A_button, R.id.cfw_108383_button, R.id.cfw_7540X_button, R.id.cfw_172398_button}) {
            click(step1, button);
            assertNull(shadowOf(step1).getNextStartedActivityForResult());
        }
    }
}
