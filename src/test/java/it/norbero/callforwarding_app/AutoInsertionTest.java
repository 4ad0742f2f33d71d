/*
 * Exercises the AutoInsertion call screen, which is always opened by tapping the first row of the
 * AutoInsertions list and rebuilding the screen from the intent that tap started, so it gets the
 * same extras as a real launch. Each test signs in first and then checks one part of the call:
 * which controls show and which are selected, which commands reach the test device and in what
 * order, how audio is routed between speaker and Bluetooth, and how the call ends. The controls
 * helper renders the visible buttons as one string such as "speaker* mute", so a single equality
 * checks visibility and selection together. The audio helper reads speakerphone, microphone mute
 * and Bluetooth SCO state from the AudioManager.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AutoInsertionTest extends CallTestBase {

    /** Calls the calling station from AutoInsertions; the screen it starts, not yet created. */
    private ActivityController<AutoInsertion> open() {
        // The list is fully set up so its rows exist before row 0 is tapped.
        AutoInsertions list = Robolectric.buildActivity(AutoInsertions.class).setup().get();
        ((ViewGroup) list.findViewById(R.id.rv_service)).getChildAt(0).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities;
        // the controller is returned uncreated so a caller can step through the lifecycle or call
        // setup.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoInsertion.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AutoInsertion.class, intent);
    }

    /** Which of speaker, Bluetooth, open audio, next camera and mute show, with * for selected. */
    private static String controls(AutoInsertion screen) {
        StringBuilder shown = new StringBuilder();
        String[] names = {"speaker", "bluetooth", "openaudio", "nextcam", "mute"};
        int[] ids = {R.id.speaker_toggle, R.id.bluetooth_toggle, R.id.openaudio_toggle, R.id.nextcam, R.id.mute};
        for (int i = 0; i < ids.length; i++) {
            View view = screen.findViewById(ids[i]);
            // Hidden views are skipped and names are joined by single spaces, with "*" after a
            // selected one: a selected speaker and an unselected mute give "speaker* mute".
            if (view.getVisibility() == View.VISIBLE) shown.append(shown.length() > 0 ? " " : "").append(names[i]).append(view.isSelected() ? "*" : "");
        }
        return shown.toString();
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void videoFirstThenOpenAudioGivesSpeakerAndMuteKeptAcrossAConfigurationChange() throws Exception {
        signIn();
        // Only create runs here, so the state before start and resume can be checked: the callee
        // name cut to 24 characters and nextcam as the only control.
        ActivityController<AutoInsertion> controller = open().create();
        AutoInsertion screen = controller.get();
        assertEquals(LONG_NAME.substring(0, 24), text(screen, R.id.calleeDeviceName));
        assertEquals("nextcam", controls(screen));
        controller.start().postCreate(null).resume().visible();

        // Open audio appears only later, so wait up to 5 s for it.
        idleUntil(() -> screen.findViewById(R.id.openaudio_toggle).getVisibility() == View.VISIBLE, 5000);
        screen.findViewById(R.id.openaudio_toggle).performClick();
        // Opening audio hides openaudio and nextcam, shows speaker already selected, with the
        // speakerphone really on, and shows mute.
        assertEquals("speaker* mute", controls(screen));
        assertTrue(audio().isSpeakerphoneOn());
        screen.findViewById(R.id.mute).performClick();
        assertEquals("speaker* mute*", controls(screen));
        assertTrue(audio().isMicrophoneMute());
        // The open_audio command reaches the device asynchronously; once it arrives it must be the
        // only command sent so far.
        idleUntil(() -> device().getCommands().contains("open_audio"), 5000);
        assertEquals(List.of("open_audio"), device().getCommands());

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A change to landscape is expected to finish this screen and start a new AutoInsertion
        // rather than recreate it in place.
        controller.configurationChange(landscape);
        assertTrue(screen.isFinishing());
        AutoInsertion again = Robolectric.buildActivity(AutoInsertion.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The old screen is destroyed only after the new one is set up, so the checks below also
        // show that its teardown does not undo speaker or mute.
        controller.destroy();
        idleUntil(() -> false, 100);
        assertEquals("speaker* mute*", controls(again));
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue(audio().isMicrophoneMute());
    }

    @Test
    public void doorGateAndNextCameraReachTheDeviceAndTheQualityIsFollowedEverySecond() throws Exception {
        signIn();
        AutoInsertion screen = open().setup().get();
        // Waits for the call's streams before any control is used.
        awaitStreams();
        screen.findViewById(R.id.nextcam).performClick();
        screen.findViewById(R.id.door).performClick();
        // Door and gate confirm with a toast right away, while the commands arrive at the device
        // later.
        assertEquals(app.getString(R.string.incall_open_door_command_sent), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.gate).performClick();
        assertEquals(app.getString(R.string.incall_open_gate_command_sent), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> device().getCommands().size() == 3, 5000);
        // Commands arrive in the order of the taps: camera, door, gate.
        assertEquals(List.of("next_camera", "open_door", "open_gate"), device().getCommands());

        TextView label = screen.findViewById(R.id.quality_toast);
        ImageButton icon = screen.findViewById(R.id.quality);
        // Advancing the main looper one second lets the per-second quality check run once; at
        // first it reads high: a green label and the high icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getColor(R.color.quality_green), label.getCurrentTextColor());
        assertEquals(R.drawable.call_quality_high, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A quality of 1.0 is expected to read as low: a red label and the low icon after the next
        // tick.
        device().setCallQuality(1.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getColor(R.color.quality_red), label.getCurrentTextColor());
        assertEquals(R.drawable.call_quality_low, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void speakerAndBluetoothRouteTheAudioAndTheIconsFollow() throws Exception {
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // A connected Bluetooth headset is set up before the screen opens.
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        shadowOf(bluetooth.getAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        signIn();
        AutoInsertion screen = open().setup().get();
        idleUntil(() -> screen.findViewById(R.id.openaudio_toggle).getVisibility() == View.VISIBLE, 5000);
        screen.findViewById(R.id.openaudio_toggle).performClick();
        // With the headset, opening audio selects bluetooth and turns SCO on, while speaker shows
        // unselected.
        assertEquals("speaker bluetooth* mute", controls(screen));
        assertTrue(audio().isBluetoothScoOn());

        screen.findViewById(R.id.speaker_toggle).performClick();
        // Routing changes are asynchronous, so each tap waits on the AudioManager before the icons
        // are compared.
        idleUntil(audio()::isSpeakerphoneOn, 5000);
        assertEquals("speaker* bluetooth mute", controls(screen));
        // Choosing the speaker turns Bluetooth SCO off.
        assertFalse(audio().isBluetoothScoOn());

        screen.findViewById(R.id.speaker_toggle).performClick();
        idleUntil(() -> !audio().isSpeakerphoneOn(), 5000);
        // A second speaker tap turns it off and leaves neither route selected; Bluetooth is not
        // picked again by itself.
        assertEquals("speaker bluetooth mute", controls(screen));

        screen.findViewById(R.id.bluetooth_toggle).performClick();
        idleUntil(audio()::isBluetoothScoOn, 5000);
        assertEquals("speaker bluetooth* mute", controls(screen));
    }

    @Test
    public void hangUpTheHeadsetKeyAndTheDeviceEndTheCallWhileBackDoesNothing() throws Exception {
        signIn();
        AutoInsertion screen = open().setup().get();
        awaitStreams();
        // Back is ignored during the call: the screen stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.hangUp).performClick();
        assertTrue(screen.isFinishing());
        // Hanging up finishes the screen and hands its caller result code 57.
        assertEquals(57, shadowOf(screen).getResultCode());
        idleUntil(() -> device().getCall() == null, 5000);
        assertNull(device().getCall());

        AutoInsertion second = open().setup().get();
        awaitStreams();
        // A single ACTION_DOWN of the headset hook key is enough to end the call.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(second.isFinishing());
        idleUntil(() -> device().getCall() == null, 5000);
        assertNull(device().getCall());

        AutoInsertion third = open().setup().get();
        awaitStreams();
        // The device ends the call itself, and the screen must close on its own.
        device().hangUp();
        idleUntil(third::isFinishing, 5000);
        assertTrue(third.isFinishing());
    }
}
