/*
 * Tests the SIP layer of the SDK. The first test covers how the registration status changes with
 * credentials, server address and the incoming-calls flag. The second covers sending a
 * leave-maintenance-mode message to a device. A registration listener collects statuses on the
 * main thread, and the looper is idled after each login so every attempt's statuses arrive in
 * order. A message Recorder captures send results, chat-message states and the device's JSON
 * reply. Together these show a successful round trip, a timeout once the device has unregistered,
 * and an immediate error when no maintenance service exists.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase.UCFMessageBaseListener.ResultType;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeResponse;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.linphone.core.LinphoneChatMessage;

public class UCFSipLayerTest extends SignedInApp {

    /** Records what a message listener is told. */
    static class Recorder implements UCFMessageBase.UCFMessageBaseListener {
        /**
         * Every result and chat state is appended in order; only the last reply and its sender are
         * kept.
         */
        final List<ResultType> results = new ArrayList<>();
        final List<LinphoneChatMessage.State> states = new ArrayList<>();
        String from, response;

        @Override
        public void onReceivedResponse(UCFMessageBase message, String from, String to, String jsonResponse, Date date) {
            this.from = from;
            response = jsonResponse;
        }

        @Override
        public void onResult(UCFMessageBase message, ResultType result, Bundle bundle) {
            results.add(result);
        }

        @Override
        public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {
            states.add(state);
        }
    }

    /**
     * Starts registration and blocks until the status is Ok. This needs a signed-in cloud user,
     * because without one registration fails for lack of SIP credentials.
     */
    private void register() {
        UCFManager.loginNow();
        await(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
    }

    @Test
    public void registrationFollowsCredentialsServerAndIncomingFlag() {
        start(SEED);
        List<ERegistrationStatus> seen = new ArrayList<>();
        UCFManager.getInstance().addListener(status -> {
            // Status callbacks must be delivered on the main thread.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            seen.add(status);
        });
        UCFManager.loginNow(); // no cloud login: no SIP credentials
        // Runs the posted main-looper work so this attempt's statuses reach the listener before
        // the next login.
        shadowOf(Looper.getMainLooper()).idle();
        loginAnna();
        // Nothing listens on this address, so registration goes to Progress and then Failed.
        UCFCustoms.getInstance().setSipServer("127.0.0.1:1"); // no SIP server there
        UCFManager.loginNow();
        shadowOf(Looper.getMainLooper()).idle();
        UCFCustoms.getInstance().setSipServer(devices.sipServerAddress());
        UCFManager.loginNow();
        shadowOf(Looper.getMainLooper()).idle();
        // With incoming calls disabled, the final status is IncomingDisabled instead of Ok.
        UCFCustoms.getInstance().setIncomingEnabled(false);
        UCFManager.loginNow();
        shadowOf(Looper.getMainLooper()).idle();
        // No credentials gives Failed; the dead server gives Progress, Failed; the devices' SIP
        // server gives Progress, Ok; the flag change gives IncomingDisabled.
        assertEquals(List.of(ERegistrationStatus.Failed, ERegistrationStatus.Progress, ERegistrationStatus.Failed,
                ERegistrationStatus.Progress, ERegistrationStatus.Ok, ERegistrationStatus.IncomingDisabled), seen);
    }

    @Test
    public void leaveMaintenanceModeReachesTheDeviceTimesOutWhenItIsGoneAndFailsWithoutService() {
        start(SEED);
        loginAnna();
        // Both registration and the service list are needed, because the message goes to the
        // device through its maintenance service.
        register();
        getServices();
        UCFDevice device = UCFDevice.convertToDevice(EDeviceType.CFW_1760_16);
        device.setDeviceUID("UID1");
        Recorder recorder = new Recorder();
        device.leaveMaintenanceMode(recorder);
        // OK is the send result and arrives at once. The device's answer comes later, hence the
        // await.
        assertEquals(List.of(ResultType.OK), recorder.results);
        await(() -> recorder.response != null);
        assertTrue(((UCFMessageLeaveMaintenanceModeResponse) UCFMessageBase.fromJson(recorder.response)).isResultSuccess());
        assertEquals("dev-UID1", recorder.from);
        assertEquals(List.of(LinphoneChatMessage.State.InProgress, LinphoneChatMessage.State.Delivered), recorder.states);
        // The device has really left maintenance mode, not just answered.
        assertFalse(devices.device("UID1").isInMaintenance());

        // The device's core unregisters, so the next message cannot be delivered.
        devices.device("UID1").getCore().unregister(); // the device is gone
        Recorder unanswered = new Recorder();
        device.leaveMaintenanceMode(unanswered);
        // Idling one millisecond short of REQUEST_TIMEOUT_MS leaves the message NotDelivered with
        // no TIMEOUT yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UCFMessageManager.REQUEST_TIMEOUT_MS - 1));
        assertEquals(List.of(ResultType.OK), unanswered.results);
        assertEquals(LinphoneChatMessage.State.NotDelivered, unanswered.states.get(unanswered.states.size() - 1));
        // The last millisecond fires the timeout, adding TIMEOUT after OK with no reply recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(ResultType.OK, ResultType.TIMEOUT), unanswered.results);
        assertNull(unanswered.response);

        device.setDeviceUID("UID9"); // no maintenance service
        Recorder noService = new Recorder();
        device.leaveMaintenanceMode(noService);
        // UID9 has no maintenance service, so the send fails at once with a single ERROR.
        assertEquals(List.of(ResultType.ERROR), noService.results);
    }
}
