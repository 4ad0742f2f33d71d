/*
 * Checks the calling-station list of a signed-in user whose seeded service has two calling
 * stations and one intercom. Rows, read with AlarmsTest.rows and stripped of icon marks, show the
 * service title "Home" and then only the calling stations; the intercom is left out. A tap is
 * refused with a toast during a phone call, needs confirmation while call forwarding is off on the
 * device, and otherwise closes the list and starts AutoInsertion. Emptying the service's contacts
 * shows the no-device view.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AutoInsertionsTest extends SignedInApp {

    @Test
    public void callingStationsUnderTheirServiceTitleAskFirstUnlessForwardingIsOn() throws Exception {
        signedInMain(seed("\"Anna\"", "[]", "SER_1060", "[" + CALLING_STATION + ",{\"id\":\"c2\",\"name\":\"Drive\",\"call_type\":\"calling_station\"},"
                + "{\"id\":\"c3\",\"name\":\"Porter\",\"call_type\":\"intercom\"}]", "[]", "[]"));
        AutoInsertions screen = Robolectric.buildActivity(AutoInsertions.class).setup().get();
        ViewGroup list = screen.findViewById(R.id.rv_service);
        // Porter, the intercom contact, must not appear.
        assertEquals(List.of("Home", "Drive", "Entrance"), AlarmsTest.rows(list).stream().map(r -> r.replace("!", "")).toList());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        list.getChildAt(1).performClick();
        // The refusal during a phone call uses the CCTV warning text.
        assertEquals(app.getString(R.string.cf_cctv_alert_phonecall), ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Call forwarding off on the device: the user confirms first.
        UCFServiceManager.getInstance().getServiceById("s1").getDevice().setServiceState(0, System.currentTimeMillis(), null);
        list.getChildAt(1).performClick();
        AlertDialog dialog = shownAlert();
        assertEquals(app.getString(R.string.cf_cctv_alert_no_callfw_enabled), shadowOf(dialog).getMessage().toString());
        // The negative button cancels the call: nothing is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> false, 0);
        assertEquals(null, started());

        // With forwarding on, the tap on Entrance starts the call without a dialog; this state is
        // stamped one millisecond after the previous one.
        UCFServiceManager.getInstance().getServiceById("s1").getDevice().setServiceState(1, System.currentTimeMillis() + 1, null);
        list.getChildAt(2).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(AutoInsertion.class.getName(), started());

        UCFServiceManager.getInstance().setServiceContacts("s1", Collections.emptyList());
        // Idles without a time limit before the empty state is checked.
        idleUntil(() -> false, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_device_view).getVisibility());
    }
}
