package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener.EAudioOutput;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * The SIP side of the SDK: registers the app's SIP account (given by the cloud at login) with the
 * SIP server setting, tells the registration listeners of each change on the main thread, and
 * sends the device messages that UCFMessageManager routes. During a call it routes the audio
 * through AudioManager, mutes the microphone and hands the video window to the SIP core.
 */
public class UCFManager implements LinphoneCore.LinphoneCoreListener {

    private static UCFManager instance = null;

    private final Context mContext;
    private final LinphoneCore mCore;
    private final List<IRegistrationChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private ERegistrationStatus mRegistrationStatus = ERegistrationStatus.None;
    private EAudioOutput mAudioOutput = EAudioOutput.EarSpeaker;
    private boolean mKeepAudioOutput = false;
    private boolean mMuted = false;

    private UCFManager(Context context) {
        mContext = context.getApplicationContext();
        mCore = new LinphoneCore(this);
    }

    /**
     * Called once by the application at start; the message routing starts with it.
     */
    public static synchronized UCFManager createInstance(Context context) {
        instance = new UCFManager(context);
        UCFMessageManager.createInstance();
        return instance;
    }

    public static UCFManager getInstance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Registers the app's SIP account with the SIP server and DNS servers settings: Progress, then Ok
     * (IncomingDisabled while incoming calls are off) or Failed. Without credentials or server it
     * fails at once. An account already registered on the same server is kept and only its status is
     * checked again.
     */
    public static void loginNow() {
        getInstance().login();
    }

    private void login() {
        UCFSipCredentials credentials = UCFCloudManager.getInstance(mContext).getAppSipCredentials();
        String server = UCFCustoms.getInstance().getSipServer();
        if (credentials == null || credentials.getUsername() == null || server == null || server.isEmpty()) {
            Log.w("[UCFManager] no SIP credentials or server, registration failed");
            mCore.unregister();
            setRegistrationStatus(ERegistrationStatus.Failed);
            return;
        }
        boolean sameAccount = credentials.getUsername().equals(mCore.getUsername()) && server.equals(mCore.getServerAddress());
        if (sameAccount && mCore.getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk) {
            setRegistrationStatus(registeredStatus());
        } else if (!sameAccount || mCore.getRegistrationState() != LinphoneCore.RegistrationState.RegistrationProgress) {
            Log.d("[UCFManager] registering ", credentials.getUsername(), " on ", server);
            mCore.setDnsServers(UCFCustoms.getInstance().getSipDnsServers());
            mCore.register(credentials.getUsername(), credentials.getPassword(), server);
        }
    }

    /** Ends the SIP registration (cloud logout). */
    public void logout() {
        mCore.unregister();
    }

    private ERegistrationStatus registeredStatus() {
        return UCFCustoms.getInstance().isIncomingEnabled() ? ERegistrationStatus.Ok : ERegistrationStatus.IncomingDisabled;
    }

    private void setRegistrationStatus(ERegistrationStatus status) {
        if (status == mRegistrationStatus) {
            return;
        }
        boolean nowRegistered = (status == ERegistrationStatus.Ok || status == ERegistrationStatus.IncomingDisabled)
                && mRegistrationStatus != ERegistrationStatus.Ok && mRegistrationStatus != ERegistrationStatus.IncomingDisabled;
        mRegistrationStatus = status;
        Log.d("[UCFManager] registration status ", status);
        UIThreadDispatcher.dispatch(() -> {
            for (IRegistrationChangedListener listener : mListeners) {
                listener.registrationChanged(status);
            }
        });
        if (nowRegistered) {
            // services fetched before the registration could not ask their devices yet
            UCFMessageManager.getInstance().requestDevicesData();
        }
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state, String message) {
        Log.d("[UCFManager] SIP registration ", state, " ", message);
        switch (state) {
            case RegistrationProgress:
                setRegistrationStatus(ERegistrationStatus.Progress);
                break;
            case RegistrationOk:
                setRegistrationStatus(registeredStatus());
                break;
            case RegistrationFailed:
                setRegistrationStatus(ERegistrationStatus.Failed);
                break;
            default:
                setRegistrationStatus(ERegistrationStatus.None);
                break;
        }
    }

    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatMessage message) {
        UCFMessageManager.getInstance().onMessageReceived(message.getFrom(), message.getTo(), message.getText(), new Date(message.getTime()));
    }

    public Context getContext() {
        return mContext;
    }

    public ERegistrationStatus getRegistrationStatus() {
        return mRegistrationStatus;
    }

    public void addListener(IRegistrationChangedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IRegistrationChangedListener listener) {
        mListeners.remove(listener);
    }

    /** The app's own SIP account, as the cloud gave it at login (null when not logged in). */
    public UCFSipCredentials getAppInstanceSipCredentials() {
        return UCFCloudManager.getInstance(mContext).getAppSipCredentials();
    }

    /** The SIP user agent, also used for calls. */
    public LinphoneCore getLinphoneCore() {
        return mCore;
    }

    /**
     * Sends message to the SIP user toUsername. False when the app is not registered or there is no
     * recipient; a request then waits for its response (UCFMessageManager).
     */
    public boolean sendMessage(UCFMessageBase message, String toUsername) {
        if (toUsername == null || mCore.getRegistrationState() != LinphoneCore.RegistrationState.RegistrationOk) {
            Log.w("[UCFManager] cannot send ", message.getType(), " to ", toUsername);
            return false;
        }
        UCFMessageManager.getInstance().send(mCore, message, toUsername);
        return true;
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        UCFCallManager.getInstance().onCallState(call, state);
    }

    // Audio and video of the call

    private AudioManager audioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Routes the call's audio to a Bluetooth headset, else a wired one, else the speaker for an
     * auto-insertion and the receiver otherwise; after mantainAudioOutput, to the output kept.
     */
    public void autoRouteAudio(Activity activity) {
        EAudioOutput output;
        if (mKeepAudioOutput) {
            output = mAudioOutput;
        } else if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            output = EAudioOutput.Bluetooth;
        } else if (audioManager().isWiredHeadsetOn()) {
            output = EAudioOutput.Headset;
        } else if (UCFCallManager.getInstance().isRequestedOrActiveCallAutoinsertion()) {
            output = EAudioOutput.Speaker;
        } else {
            output = EAudioOutput.EarSpeaker;
        }
        routeAudio(activity, output);
    }

    public void routeAudioToSpeaker(Activity activity) {
        routeAudio(activity, EAudioOutput.Speaker);
    }

    public void routeAudioToBluetooth(Activity activity) {
        routeAudio(activity, EAudioOutput.Bluetooth);
    }

    /** The receiver, or the wired headset when one is plugged in. */
    public void routeAudioToReceiver(Activity activity) {
        routeAudio(activity, audioManager().isWiredHeadsetOn() ? EAudioOutput.Headset : EAudioOutput.EarSpeaker);
    }

    /** Sets the output and tells the activity when it listens for it. */
    private void routeAudio(Activity activity, EAudioOutput output) {
        AudioManager audio = audioManager();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(output == EAudioOutput.Speaker);
        if (output == EAudioOutput.Bluetooth) {
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
        } else if (audio.isBluetoothScoOn()) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }
        mAudioOutput = output;
        mKeepAudioOutput = false;
        Log.d("[UCFManager] audio output ", output);
        if (activity instanceof IAudioOutputChangedListener) {
            ((IAudioOutputChangedListener) activity).onAudioOutputChanged(output);
        }
    }

    /** The next autoRouteAudio keeps the current output (a call screen that is recreated or closed). */
    public void mantainAudioOutput() {
        mKeepAudioOutput = true;
    }

    /** Back to normal audio, unmuted, when the call ends. */
    void resetAudio() {
        AudioManager audio = audioManager();
        audio.setSpeakerphoneOn(false);
        if (audio.isBluetoothScoOn()) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }
        audio.setMode(AudioManager.MODE_NORMAL);
        mAudioOutput = EAudioOutput.EarSpeaker;
        mKeepAudioOutput = false;
        setMuted(false);
    }

    public boolean isMuted() {
        return mMuted;
    }

    /** Mutes or unmutes the microphone. */
    public void setMuted(boolean muted) {
        mMuted = muted;
        audioManager().setMicrophoneMute(muted);
    }

    /** The window the call's video is drawn into. */
    public void setVideoView(AndroidVideoWindowImpl window) {
        mCore.setVideoWindow(window);
    }

    public void resetVideoView() {
        mCore.setVideoWindow(null);
    }
}
