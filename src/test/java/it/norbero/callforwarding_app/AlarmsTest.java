/*
 * Drives the alarms screen of a signed-in app: a seeded service with one emergency contact and two
 * alarms, an alarm pushed from the device that raises a notification, and a reset alarm added
 * straight to the service manager. The rows helper turns the list into title|subtitle strings,
 * with "!" for the emergency icon, so one list comparison checks order, day headers, alarm type
 * text, reset marking and the icon together. The test then checks that opening the screen clears
 * the notification and that an alarm pushed while the screen is open adds none. Last, a tap on the
 * emergency row is refused during a phone call, and once the phone is idle it finishes the screen
 * and starts InCall.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AlarmsTest extends SignedInApp {

    /** Each row as title|subtitle, with "!" for an emergency icon. */
    static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Either view may be missing from a row or hidden; then it adds nothing, so a header
            // row such as "Today" comes out as its bare title.
            View subtitle = row.findViewById(R.id.tv_subtitle), icon = row.findViewById(R.id.im_image_right);
            // Example: title "Flat 3" with a visible subtitle "Fire alarm" and a visible icon
            // gives "Flat 3|Fire alarm!".
            rows.add(((TextView) row.findViewById(R.id.tv_title)).getText()
                    + (subtitle != null && subtitle.getVisibility() == View.VISIBLE ? "|" + ((TextView) subtitle).getText() : "")
                    + (icon != null && icon.getVisibility() == View.VISIBLE ? "!" : ""));
        }
        return rows;
    }

    @Test
    public void alarmsNewestFirstUnderDayTitlesAndAnEmergencyTapCallsItsContact() throws Exception {
        // Times are in seconds, the unit of the seeded date_time values, and are multiplied by
        // 1000 later for Date; older is two days back, so it falls under a day header of its own.
        long now = System.currentTimeMillis() / 1000, older = now - 2 * 86400;
        // Contact e1 and alarm a1 share topological code 03, and a1 carries emergency_call, so a1
        // is the row that shows the icon and that the last taps act on.
        signedInMain(seed("\"Anna\"", "[]", "SER_1760_16",
                "[{\"id\":\"e1\",\"name\":\"Flat 3 SOS\",\"call_type\":\"emergency_call\",\"topological_code\":\"03\"}]",
                "[{\"id\":\"a2\",\"type\":0,\"state\":1,\"date_time\":" + older + ",\"sender\":\"Flat 7\",\"topological_code\":\"07\"},"
                        + "{\"id\":\"a1\",\"type\":1,\"state\":0,\"date_time\":" + now + ",\"sender\":\"Flat 3\",\"topological_code\":\"03\",\"emergency_call\":true}]", "[]"));
        JSONObject pushed = (JSONObject) new JSONParser().parse("{\"id\":\"a3\",\"type\":2,\"state\":0,\"date_time\":" + now + ",\"sender\":\"Flat 9\",\"topological_code\":\"09\"}");
        devices.device("UID1").pushAlarm(pushed);
        // The condition is never true, so this idles for the whole 100 ms before the notification
        // count is read.
        idleUntil(() -> false, 100);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The notification's content intent must open Alarms.
        assertEquals(Alarms.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A reset alarm of last year, of a service that gives no alarm type text.
        long lastYear = now - 362 * 86400;
        UCFServiceManager.getInstance().addServiceAlarm(new UCFAlarm("a5", "gone", 0, 1, lastYear, "Flat 5", "05", false, false));
        Alarms alarms = Robolectric.buildActivity(Alarms.class).setup().get();
        // Opening Alarms is expected to remove the pending notification.
        assertEquals(0, shadowOf(notifications).size());
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Expected: newest first, each day's group under a header ("Today", then the locale's
        // medium date). Type 1 reads Fire alarm, 2 Gas alarm, 0 Generic alarm; a state 1 alarm
        // gets "(reset)", and a5 shows "reset" alone.
        assertEquals(List.of("Today", "Flat 3|Fire alarm!", "Flat 9|Gas alarm", day.format(new Date(older * 1000)), "Flat 7|Generic alarm (reset)",
                day.format(new Date(lastYear * 1000)), "Flat 5|reset"), rows(alarms.findViewById(R.id.rv_service)));
        devices.device("UID1").pushAlarm((JSONObject) new JSONParser().parse("{\"id\":\"a4\",\"type\":2,\"date_time\":" + (now - 1) + ",\"sender\":\"Flat 9\"}"));
        // The push is handled asynchronously; wait up to 5 s for a4 to reach the manager before
        // checking that no notification was posted for it.
        idleUntil(() -> UCFServiceManager.getInstance().getAlarmById("a4") != null, 5000);
        assertNotNull(UCFServiceManager.getInstance().getAlarmById("a4"));
        assertEquals(0, shadowOf(notifications).size());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone off-hook, the tap on row 1 (Flat 3, since row 0 is the "Today" header)
        // must only show the intercom phone-call warning.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ((ViewGroup) alarms.findViewById(R.id.rv_service)).getChildAt(1).performClick();
        assertEquals(app.getString(R.string.cf_intercom_alert_phonecall), ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ((ViewGroup) alarms.findViewById(R.id.rv_service)).getChildAt(1).performClick();
        // With the phone idle, the same tap must close Alarms and start InCall.
        assertTrue(alarms.isFinishing());
        assertEquals(InCall.class.getName(), started());
    }
}
