/*
 * Runs the in-call screen for a video call to a calling station: it shows the remote video, lets
 * the user open the door or gate, switch to the next camera, hang up, and optionally open two-way
 * audio, after which the mute and speaker controls replace the camera switch. The call manager
 * drives the screen through callbacks for streams running, call termination, audio output changes
 * and audio device commands. A QualityHandler polls call quality every second, and a Timer delays
 * speaker or Bluetooth routing by 100 ms. isMuted and isAudioOpen are static, so they carry over
 * when onConfigurationChanged finishes and restarts the activity.
 */
package it.norbero.callforwarding_app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.norbero.callforwarding_sdk.UCFBluetoothManager;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFInCallActivity;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class AutoInsertion extends UCFInCallActivity implements View.OnClickListener {
    /**
     * Starts as the layout's surface and is then replaced by the surface passed to
     * onVideoRenderingSurfaceReady; onResume and onPause forward their lifecycle to it as a
     * GLSurfaceView.
     */
    private SurfaceView mVideoView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;

    private ImageButton speaker;
    private ImageButton bluetooth;
    private ConstraintLayout mute;
    private TextView calleeDeviceName;

    /**
     * Static, so the mute state outlives one activity instance; onCreate reloads it from
     * UCFManager and onResume pushes it back.
     */
    private static boolean isMuted = false;
    /**
     * Static, so a screen recreated after a configuration change keeps the audio-open layout;
     * hang-up and onCallTerminated reset it to false so the next call starts with audio closed.
     */
    private static boolean isAudioOpen = false;
    /**
     * Per-instance guard that lets onCallStreamsRunning reveal the open-audio button only once.
     */
    private boolean openAudioFirstTimeVisible = false;

    private ConstraintLayout nextCam;

    private TextView toast;
    private ImageButton quality;
    /**
     * Replaced with a new Timer on each speaker or Bluetooth tap, because a cancelled Timer cannot
     * schedule further tasks.
     */
    Timer audioButtonsTimer = new Timer();
    private QualityHandler handler;

    private ImageButton openaudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AutoInsertion onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_insertion);

        // API 27 and later use the activity methods and request keyguard dismissal; older versions
        // use the equivalent window flags, so the call can appear over the lock screen and wake
        // the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        findViewById(R.id.hangUp).setOnClickListener(this);
        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);
        toast = findViewById(R.id.quality_toast);

        nextCam = findViewById(R.id.nextcam);
        nextCam.setOnClickListener(this);

        mute = findViewById(R.id.mute);
        mute.setOnClickListener(this);

        speaker = findViewById(R.id.speaker_toggle);
        speaker.setOnClickListener(this);

        bluetooth = findViewById(R.id.bluetooth_toggle);
        bluetooth.setOnClickListener(this);
        // Bluetooth starts selected when a headset is available; the visibility set here is
        // overridden by the layout block below, which hides it in both branches.
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            bluetooth.setVisibility(View.VISIBLE);
            bluetooth.setSelected(true);
        } else {
            bluetooth.setVisibility(View.GONE);
        }

        quality = findViewById(R.id.quality);
        quality.setOnClickListener(this);

        openaudio = findViewById(R.id.openaudio_toggle);
        openaudio.setOnClickListener(this);

        openaudio.setSelected(true);

        // Two layouts: with audio open, speaker and mute are shown and the camera switch is
        // hidden; with audio closed, only the camera switch is shown. The open-audio button starts
        // hidden in both and is revealed by onCallStreamsRunning.
        if(isAudioOpen){
            speaker.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.GONE);
            mute.setVisibility(View.VISIBLE);
        }
        else{
            speaker.setVisibility(View.GONE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.VISIBLE);
            mute.setVisibility(View.GONE);
        }

        // Covers a call that is already streaming when the screen is built, since the listener is
        // registered only further down.
        if(UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning)
            onCallStreamsRunning();

        calleeDeviceName = findViewById(R.id.calleeDeviceName);
        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        // Caps the label at the configured maximum, for example a 20-character name with a limit
        // of 12 keeps the first 12 characters, while a shorter name stays whole because min picks
        // its length.
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);

        UCFManager.getInstance().autoRouteAudio(this);
        UCFCallManager.getInstance().addListener(this);

        // Takes the engine's current mute state, so the static flag and the button match the call
        // rather than an earlier instance.
        isMuted = UCFManager.getInstance().isMuted();
        mute.setSelected(isMuted);

        mVideoView = findViewById(R.id.videoSurface);

        // When the render surface is ready, the window is handed to UCFManager and the surface
        // kept; when it is destroyed, the manager's video view is reset. Preview callbacks are
        // left empty, so no local preview is shown.
        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
                        UCFManager.getInstance().setVideoView(androidVideoWindow);
                        mVideoView = surfaceView;
                    }

                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
                        UCFManager.getInstance().resetVideoView();
                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surfaceView) {
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindow) {
                    }

                });

        // The handler is created here on the main thread, so quality updates run on the UI thread
        // and can touch views directly.
        runQualityHandler();
    }

    @Override
    protected void onResume() {

        Log.d("AutoInsertion onResume");

        super.onResume();

        // Resumes the GL surface before the video window is reattached.
        if (mVideoView != null)
            ((GLSurfaceView) mVideoView).onResume();

        if (androidVideoWindowImpl != null) {
            // Attaches the window under the same lock onPause uses to detach it.
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().setVideoView(androidVideoWindowImpl);
            }
        }

        // Reapplies the static mute state to the engine each time the screen returns.
        UCFManager.getInstance().setMuted(isMuted);

    }

    @Override
    public void onPause() {

        // Detaches video before pausing the GL surface, the reverse of onResume.
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                UCFManager.getInstance().resetVideoView();
            }
        }

        if (mVideoView != null)
            ((GLSurfaceView) mVideoView).onPause();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Keeps the current audio route, then recreates the screen with the same intent; the
        // static flags let the new instance restore the audio-open layout and mute state.
        UCFManager.getInstance().mantainAudioOutput();

        finish();
        startActivity(getIntent());
    }




    @Override
    public void onDestroy() {

        Log.d("AutoInsertion onDestroy");

        // Drops any pending route change so it cannot fire against a destroyed activity.
        if(audioButtonsTimer!=null){
            audioButtonsTimer.cancel();
            audioButtonsTimer.purge();
        }

        UCFCallManager.getInstance().removeListener(this);

        // Keep audio output after finish audio activity (If call is active)
        if (UCFManager.isInstanciated() && UCFCallManager.getInstance().isCallActive())
            UCFManager.getInstance().mantainAudioOutput();

        // Stops the self-reposting quality runnable, which would otherwise keep updating views
        // every second after the screen is gone.
        if (handler != null) {
            handler.destroy();
        }

        if (mVideoView != null)
            mVideoView = null;

        // Releases the video window and clears the reference so it is not used again.
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled during the call
    }

    private void runQualityHandler() {
        if (handler == null) {
            handler = new QualityHandler();
        }
        handler.start();
    }

    @Override
    public void onCallRequestAccepted() {
        super.onCallRequested();

        // Refreshes the callee label with the same truncation as onCreate.
        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        calleeDeviceName.setText(calleeName);
    }

    @Override
    public void onCallStreamsRunning() {
        // The open-audio button is shown at most once per activity instance, on the first
        // streaming notification, and not again once audio is open.
        if(!openAudioFirstTimeVisible && !isAudioOpen) {
            openAudioFirstTimeVisible = true;
            openaudio.setVisibility(View.VISIBLE);
        }
        // Runs on every streams-running notification, including repeated ones that no longer
        // change the button.
        UCFCallManager.getInstance().setTheDeviceAsReachableIfContacted();
    }

    @Override
    public void onCallTerminated() {
        super.onCallTerminated();

        // Reset before finishing so a later instance opens with audio closed.
        isAudioOpen = false;

        finish();
    }

    @Override
    public void onAudioOutputChanged(IAudioOutputChangedListener.EAudioOutput output) {

        Log.d("Audio output changed to ", output);

        // While the open-audio button is still showing, audio has not been opened, so route
        // changes leave the audio buttons untouched.
        if(openaudio.getVisibility() == View.VISIBLE)
            return;

        // The speaker is selected only for Speaker; Bluetooth is shown and selected only for
        // Bluetooth. For every other output, Bluetooth is shown unselected when a headset is
        // available and hidden otherwise.
        switch (output) {
            case EarSpeaker:
            case Headset:
                speaker.setSelected(false);

                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            case Bluetooth:
                speaker.setSelected(false);
                bluetooth.setVisibility(View.VISIBLE);
                bluetooth.setSelected(true);
                break;
            case Speaker:
                speaker.setSelected(true);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
            default:
                speaker.setSelected(false);
                if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    bluetooth.setVisibility(View.VISIBLE);
                    bluetooth.setSelected(false);
                } else {
                    bluetooth.setVisibility(View.GONE);
                }
                break;
        }
    }


    @Override
    public void onAudioDeviceCommandChanged(IAudioDeviceCommandListener.EAudioDeviceCommand command){
        // Only TERMINATE_CALL is handled: the active call is ended if present, and the screen
        // closes with the same result code as the hang-up button.
        if(command == IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL){
            if (UCFCallManager.getInstance().isCallActive())
                UCFCallManager.getInstance().terminateActiveCall();
            setResult(Main.RESULT_HIDE_HOME);
            finish();
        }
    }




    @Override
    public void onClick(View view) {

        int id = view.getId();

        // Each control is matched by view id; an unmatched id does nothing.
        if (id == R.id.hangUp) {

            Log.d("HangUp button pressed");

            isAudioOpen = false;
            UCFCallManager.getInstance().terminateActiveCall();
            setResult(Main.RESULT_HIDE_HOME);
            finish();

        } else if (id == R.id.door) {

            Log.d("Open door button pressed");

            UCFCallManager.getInstance().openDoor();
            Toast.makeText(getApplicationContext(), getString(R.string.incall_open_door_command_sent), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.gate) {

            Log.d("Open gate button pressed");

            UCFCallManager.getInstance().openGate();
            Toast.makeText(getApplicationContext(), getString(R.string.incall_open_gate_command_sent), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.nextcam) {

            Log.d("Nextcam button pressed");

            UCFCallManager.getInstance().nextAutoinsertion();

        } else if (id == R.id.mute) {

            Log.d("Mute button pressed");

            // Flips the local flag first, then pushes it to the engine and the button so all three
            // agree.
            isMuted = !isMuted;

            UCFManager.getInstance().setMuted(isMuted);
            mute.setSelected(isMuted);

        } else if (id == R.id.speaker_toggle) {

            // Speaker and Bluetooth are exclusive, so selecting one clears the other. Routing
            // waits 100 ms, and a tap inside that window cancels the pending task; taps at 0 ms
            // and 50 ms route once, about 150 ms after the first tap.
            speaker.setSelected(!speaker.isSelected());
            bluetooth.setSelected(false);
            if(audioButtonsTimer!=null){
                audioButtonsTimer.cancel();
                audioButtonsTimer.purge();
            }
            audioButtonsTimer = new Timer();
            audioButtonsTimer.schedule(createTimerTask(), 100);

        } else if (id == R.id.bluetooth_toggle) {

            bluetooth.setSelected(!bluetooth.isSelected());
            speaker.setSelected(false);
            if(audioButtonsTimer!=null){
                audioButtonsTimer.cancel();
                audioButtonsTimer.purge();
            }
            audioButtonsTimer = new Timer();
            audioButtonsTimer.schedule(createTimerTask(), 100);

        } else if (id == R.id.quality) {
            // The toast fades in over 0 to 500 ms, stays visible, then fades out from 3000 to 3500
            // ms because of the start offset, so it is shown for about 3.5 seconds in all.
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(500);
            fadeIn.setInterpolator(new LinearInterpolator());

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(500);
            fadeOut.setStartOffset(3000);
            fadeOut.setInterpolator(new LinearInterpolator());

            AnimationSet animation = new AnimationSet(this, null);
            animation.addAnimation(fadeIn);
            animation.addAnimation(fadeOut);
            toast.startAnimation(animation);



        } else if (id == R.id.openaudio_toggle) {

            // Switches to audio mode: the static flag keeps this layout across recreation, the
            // controls swap, audio is routed automatically, and the call manager opens the audio
            // channel.
            isAudioOpen=true;

            speaker.setVisibility(View.VISIBLE);
            bluetooth.setVisibility(View.GONE);
            openaudio.setVisibility(View.GONE);
            nextCam.setVisibility(View.GONE);
            mute.setVisibility(View.VISIBLE);

            UCFManager.getInstance().autoRouteAudio(this);
            UCFCallManager.getInstance().openAutoinsertionAudio();
        }

    }

    /**
     * The task runs on the Timer's thread and hands work to the UI thread, where it reads the
     * button selection at fire time rather than tap time. It routes to the speaker, then
     * Bluetooth, then the receiver, and finally cancels the timer so its thread ends.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if(speaker.isSelected())
                            UCFManager.getInstance().routeAudioToSpeaker(AutoInsertion.this);
                        else if(bluetooth.isSelected())
                            UCFManager.getInstance().routeAudioToBluetooth(AutoInsertion.this);
                        else
                            UCFManager.getInstance().routeAudioToReceiver(AutoInsertion.this);

                        if(audioButtonsTimer!=null) {
                            audioButtonsTimer.cancel();
                            audioButtonsTimer.purge();
                        }
                    }
                });
            }
        };
    }




    /**
     * Polls call quality with a runnable that reposts itself every 1000 ms until destroy removes
     * it. Low, Medium and High set the quality icon and the toast text color; any other value
     * leaves both as they were.
     */
    private class QualityHandler extends Handler {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                ECallQuality callQuality = UCFCallManager.getInstance().getActiveCallCurrentQuality();

                switch (callQuality) {
                    case Low:
                        toast.setTextColor(getResources().getColor(R.color.quality_red));
                        quality.setImageResource(R.drawable.call_quality_low);
                        break;
                    case Medium:
                        toast.setTextColor(getResources().getColor(R.color.quality_yellow));
                        quality.setImageResource(R.drawable.call_quality_medium);
                        break;
                    case High:
                        toast.setTextColor(getResources().getColor(R.color.quality_green));
                        quality.setImageResource(R.drawable.call_quality_high);
                        break;
                }

                // Reposting inside the runnable keeps the loop going, so only destroy stops it.
                postDelayed(this, 1000);
            }
        };

        void start() {
            post(runnable);
        }

        void destroy() {
            removeCallbacks(runnable);
        }

    }



}
