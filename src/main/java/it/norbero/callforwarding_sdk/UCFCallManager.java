package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.ICallListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The one active call, placed to a device contact or received from a device: Requested (placed),
 * Ringing (received, not answered), Accepted, StreamsRunning, Terminated. The call listeners are
 * told on the main thread; door, gate, next camera and open audio travel to the device as in-call
 * commands.
 */
public class UCFCallManager {

    private static final List<String> AUTOINSERTION_CALL_TYPES = Arrays.asList("calling_station", "emergency_auto_insertion");

    private static UCFCallManager instance = null;

    private final List<ICallListener> mListeners = new CopyOnWriteArrayList<>();
    private LinphoneCall mCall;
    private UCFServiceContact mContact;
    private ECallStatus mStatus = ECallStatus.None;

    public static synchronized UCFCallManager getInstance() {
        if (instance == null) instance = new UCFCallManager();
        return instance;
    }

    public void addListener(ICallListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(ICallListener listener) {
        mListeners.remove(listener);
    }

    private static LinphoneCore core() {
        return UCFManager.getInstance().getLinphoneCore();
    }

    private static UCFServiceContact findContact(String contactId) {
        for (UCFServiceContact contact : UCFServiceManager.getInstance().getAllContacts(null, false)) {
            if (contact.getId().equals(contactId)) return contact;
        }
        return null;
    }

    /**
     * Calls the contact's device about the contact. False when a call is in progress, the contact or
     * its device account is unknown, or the app is not registered.
     */
    public boolean callContact(String contactId) {
        UCFServiceContact contact = findContact(contactId);
        UCFService service = contact == null ? null : UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (mCall != null || service == null || !service.areOutSipCredentialsAvailable()
                || core().getRegistrationState() != LinphoneCore.RegistrationState.RegistrationOk) {
            Log.w("[UCFCallManager] cannot call contact ", contactId);
            return false;
        }
        Log.d("[UCFCallManager] calling contact ", contactId);
        mContact = contact;
        mCall = core().invite(service.getOutSipCredentials().getUsername(), contactId);
        return true;
    }

    /** Called by UCFManager, on the main thread, for each state of a call. */
    void onCallState(LinphoneCall call, LinphoneCall.State state) {
        Log.d("[UCFCallManager] call state ", state);
        if (state == LinphoneCall.State.OutgoingInit) {
            mCall = call;
            setStatus(ECallStatus.Requested);
            return;
        }
        if (state == LinphoneCall.State.IncomingReceived) {
            if (mCall != null || !UCFCustoms.getInstance().isIncomingEnabled()) {
                core().terminateCall(call);
                return;
            }
            mCall = call;
            mContact = findContact(call.getContact());
            setStatus(ECallStatus.Ringing);
            // The launcher screen shows the ringing call (IncomingCall), as it does on each resume.
            Context context = UCFManager.getInstance().getContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        }
        if (call != mCall) return;
        switch (state) {
            case Connected:
                setStatus(ECallStatus.Accepted);
                break;
            case StreamsRunning:
                setStatus(ECallStatus.StreamsRunning);
                break;
            case CallEnd:
            case Error:
                mCall = null;
                mContact = null;
                UCFManager.getInstance().resetAudio();
                setStatus(ECallStatus.Terminated);
                break;
            default:
                break;
        }
    }

    private void setStatus(ECallStatus status) {
        mStatus = status;
        for (ICallListener listener : mListeners) {
            switch (status) {
                case Requested:
                    listener.onCallRequested();
                    break;
                case Accepted:
                    listener.onCallRequestAccepted();
                    break;
                case StreamsRunning:
                    listener.onCallStreamsRunning();
                    break;
                case Terminated:
                    listener.onCallTerminated();
                    break;
                default:
                    break;
            }
        }
    }

    /** Answers the ringing call of a device. */
    public void acceptActiveCall() {
        if (mStatus == ECallStatus.Ringing) core().acceptCall(mCall);
    }

    /** Ends the call in progress, or refuses the ringing one. */
    public void terminateActiveCall() {
        if (mCall != null) core().terminateCall(mCall);
    }

    public boolean isCallRequested() {
        return mCall != null && (mStatus == ECallStatus.Requested || mStatus == ECallStatus.Ringing);
    }

    public boolean isCallRinging() {
        return mCall != null && mStatus == ECallStatus.Ringing;
    }

    public boolean isCallActive() {
        return mCall != null && (mStatus == ECallStatus.Accepted || mStatus == ECallStatus.StreamsRunning);
    }

    private boolean isRequestedOrActiveCallOfType(List<String> callTypes) {
        return mContact != null && callTypes.contains(mContact.getCallType()) && (isCallActive() || mStatus == ECallStatus.Requested);
    }

    /** An auto-insertion (a camera the app called) requested or in progress. */
    public boolean isRequestedOrActiveCallAutoinsertion() {
        return mCall != null && !mCall.isIncoming() && isRequestedOrActiveCallOfType(AUTOINSERTION_CALL_TYPES);
    }

    public boolean isRequestedOrActiveCallIntercom() {
        return isRequestedOrActiveCallOfType(Arrays.asList("intercom"));
    }

    /** True while the phone has a call of its own (ringing or off-hook). */
    public boolean isPhoneCallActive() {
        TelephonyManager telephony = (TelephonyManager) UCFManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            Log.w("[UCFCallManager] phone state permission missing");
            return false;
        }
    }

    public ECallStatus getActiveCallStatus() {
        return mStatus;
    }

    /** The called or calling contact's name, else the device's SIP user; empty without a call. */
    public String getActiveCalleeDeviceName() {
        if (mCall == null) return "";
        return mContact != null && mContact.getName() != null ? mContact.getName() : mCall.getRemoteUsername();
    }

    /** The quality of the running streams (0 to 5 as measured). */
    public ECallQuality getActiveCallCurrentQuality() {
        float quality = mCall != null && mStatus == ECallStatus.StreamsRunning ? mCall.getCurrentQuality() : -1;
        if (quality < 0) return ECallQuality.NotAvailable;
        if (quality < 2) return ECallQuality.Low;
        if (quality < 4) return ECallQuality.Medium;
        return ECallQuality.High;
    }

    private void sendCommand(String command) {
        Log.d("[UCFCallManager] command ", command);
        if (mCall != null) mCall.sendInfoMessage(command);
    }

    public void openDoor() {
        sendCommand("open_door");
    }

    public void openGate() {
        sendCommand("open_gate");
    }

    public void nextAutoinsertion() {
        sendCommand("next_camera");
    }

    public void openAutoinsertionAudio() {
        sendCommand("open_audio");
    }

    /**
     * A device whose service state says it cannot be reached (Wi-Fi off) has just streamed a call:
     * it is reachable again.
     */
    public void setTheDeviceAsReachableIfContacted() {
        UCFService service = mContact == null ? null : UCFServiceManager.getInstance().getServiceById(mContact.getServiceId());
        if (mStatus == ECallStatus.StreamsRunning && service != null && service.getDevice().getServiceState() != 1) {
            service.getDevice().setServiceState(1, System.currentTimeMillis() / 1000, 0L);
        }
    }
}
