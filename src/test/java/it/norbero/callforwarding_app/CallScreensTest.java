/*
 * Covers the incoming-call and in-call screens against the test device: the device calls the app,
 * the call is answered or refused by dragging a Slider, and an intercom is called from the
 * Intercoms list. ringing makes the device call the app for a contact and waits until the call
 * manager reports ringing; the ringing call is shown to start Main, and the test then builds
 * IncomingCall directly. slide sends a down and a move across 70% of the slider's width, then
 * draws it; left to right accepts and right to left rejects.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import it.norbero.callforwarding_app.views.Slider;
import it.norbero.callforwarding_sdk.UCFCallManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CallScreensTest extends CallTestBase {

    /** Drags the handle across 70% of the slider in its direction, then lets it draw. */
    private static void slide(Slider slider, boolean leftToRight) {
        int width = slider.getWidth(), height = slider.getHeight();
        // Example: width 200 moves from 1 to 141 left to right, or from 199 to 59 the other way.
        float from = leftToRight ? 1 : width - 1, to = leftToRight ? from + 0.7f * width : from - 0.7f * width;
        // Both events use the slider's bottom row, and no ACTION_UP is sent, so the move alone
        // must trigger the action.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, height - 1, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, height - 1, 0));
        slider.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    private IncomingCall ringing(String contactId) {
        // Contact c1 shows as LONG_NAME cut to 24 characters, c2 as "Porter".
        device().callApp("app-u1", contactId);
        idleUntil(() -> UCFCallManager.getInstance().isCallRinging(), 5000);
        assertEquals(Main.class.getName(), started()); // what shows the ringing call
        return Robolectric.buildActivity(IncomingCall.class).setup().get();
    }

    @Test
    public void aDevicesCallIsAcceptedIntoInCallAndClosesWhenTheDeviceHangsUp() throws Exception {
        signIn();
        IncomingCall incoming = ringing("c1");
        assertEquals(LONG_NAME.substring(0, 24), text(incoming, R.id.callerName));
        slide(incoming.findViewById(R.id.accept), true);
        assertTrue(incoming.isFinishing());
        // InCall is built from the intent that the accepting slide started.
        InCall call = Robolectric.buildActivity(InCall.class, shadowOf(app).getNextStartedActivity()).setup().get();
        awaitStreams();
        assertEquals(LONG_NAME.substring(0, 24), text(call, R.id.calleeDeviceName));

        device().hangUp();
        idleUntil(call::isFinishing, 5000);
        assertTrue(call.isFinishing());
        // Once the device hangs up, InCall closes and the call manager has no active call.
        assertFalse(UCFCallManager.getInstance().isCallActive());
    }

    @Test
    public void aRefusedCallEndsAtTheDeviceAndOneGivenUpClosesTheScreen() throws Exception {
        signIn();
        IncomingCall incoming = ringing("c2");
        assertEquals("Porter", text(incoming, R.id.callerName));
        slide(incoming.findViewById(R.id.reject), false);
        assertTrue(incoming.isFinishing());
        idleUntil(() -> device().getCall() == null, 5000);
        // A refusal must end the call at the device and start no screen.
        assertNull(device().getCall());
        assertNull(started());

        IncomingCall again = ringing("c2");
        // The device gives up before the call is answered, which must close the ringing screen and
        // leave no requested call.
        device().hangUp();
        idleUntil(again::isFinishing, 5000);
        assertTrue(again.isFinishing());
        assertFalse(UCFCallManager.getInstance().isCallRequested());
    }

    @Test
    public void anIntercomIsCalledFromTheListUnlessThePhoneIsInACallAndIsHungUp() throws Exception {
        signIn();
        Intercoms intercoms = Robolectric.buildActivity(Intercoms.class).setup().get();
        ViewGroup list = intercoms.findViewById(R.id.rv_service);
        // The intercom row shows the service title as its subtitle.
        assertEquals(List.of("Porter|Home"), AlarmsTest.rows(list));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone counts as busy, like off-hook elsewhere: a toast and nothing started.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        list.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.cf_intercom_alert_phonecall), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        list.getChildAt(0).performClick();
        assertTrue(intercoms.isFinishing());

        InCall call = Robolectric.buildActivity(InCall.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Porter", text(call, R.id.calleeDeviceName));
        awaitStreams();
        // The call that was placed must be registered with the call manager as an intercom call.
        assertTrue(UCFCallManager.getInstance().isRequestedOrActiveCallIntercom());
        // Hanging up closes InCall at once, while the device's call clears a little later.
        call.findViewById(R.id.hangUp).performClick();
        assertTrue(call.isFinishing());
        idleUntil(() -> device().getCall() == null, 5000);
        assertNull(device().getCall());
    }
}
