/*
 * Matches device responses to pending requests by id, and passes incoming device data to the
 * service store and the registered listeners. send records a request before handing it to the SIP
 * core, and posts a main-thread timeout that reports TIMEOUT only if no response has taken the
 * request out first. onMessageReceived parses the text, takes out the matching request, updates
 * UCFServiceManager or the firmware manager according to the message type, tells the listeners and
 * last calls the request's listener. requestDevicesData is the outgoing side: it sends one request
 * for each kind of data that a device's capabilities support.
 */
package it.norbero.callforwarding_sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageAlarmEvent;
import it.norbero.callforwarding_sdk.Message.UCFMessageAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageContactsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageDeviceDataRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeStatus;
import it.norbero.callforwarding_sdk.Message.UCFMessageMissedCallsResponse;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCore;

/**
 * Routes the messages that devices send: a response to the listener of its request (a request
 * unanswered within REQUEST_TIMEOUT_MS reports TIMEOUT), contacts (with the device's service state),
 * alarms and missed calls into UCFServiceManager and out to the ISipMessageReceivedListeners, firmware status to
 * UCFDeviceFwUpgradeManager. Messages arrive on the main thread.
 */
public class UCFMessageManager {

    /**
     * Ten seconds from sending until an unanswered request reports TIMEOUT.
     */
    public static final long REQUEST_TIMEOUT_MS = 10000;

    private static UCFMessageManager instance = null;

    /**
     * A copy-on-write list lets listeners add or remove themselves while a message is being passed
     * to them.
     */
    private final List<ISipMessageReceivedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the request's id. An entry leaves when its response arrives or when its timeout
     * fires, whichever comes first.
     */
    private final Map<String, UCFMessageBase> mPendingRequests = new ConcurrentHashMap<>();

    /**
     * Called from UCFManager.createInstance. Each call replaces the existing instance with one
     * that starts with no listeners and no pending requests.
     */
    static synchronized void createInstance() {
        instance = new UCFMessageManager();
    }

    /**
     * Created on first use when called before UCFManager.createInstance.
     */
    public static synchronized UCFMessageManager getInstance() {
        if (instance == null) {
            instance = new UCFMessageManager();
        }
        return instance;
    }

    public void addListener(ISipMessageReceivedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ISipMessageReceivedListener listener) {
        mListeners.remove(listener);
    }

    /** Sends through core; a request waits for its response until the timeout. */
    void send(LinphoneCore core, UCFMessageBase message, String toUsername) {
        UCFMessageBase.UCFMessageBaseListener listener = message.getListener();
        // Only messages with an id expect a response; the others are sent without being tracked.
        if (message.getId() != null) {
            // Recorded before sending, so a response that arrives quickly already finds its
            // request.
            mPendingRequests.put(message.getId(), message);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // remove returns null when the response has already taken the request out. For a
                // request sent at 0 s and answered at 3 s, nothing is reported at 10 s, so its
                // listener gets either the response or TIMEOUT, not both.
                if (mPendingRequests.remove(message.getId()) != null) {
                    Log.w("[UCFMessageManager] no response to ", message.getType(), " from ", toUsername);
                    if (listener != null) {
                        listener.onResult(message, UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT, new Bundle());
                    }
                }
            }, REQUEST_TIMEOUT_MS);
        }
        // Delivery state changes are passed on for every message, tracked or not.
        core.sendMessage(toUsername, message.toJson(), (chatMessage, state) -> {
            if (listener != null) {
                listener.onLinphoneChatMessageStateChanged(message, state);
            }
        });
    }

    void onMessageReceived(String from, String to, String text, Date date) {
        Log.d("[UCFMessageManager] message from ", from, ": ", text);
        UCFMessageBase message = UCFMessageBase.fromJson(text);
        // Text that does not parse is dropped. A request it answered stays pending and later
        // reports TIMEOUT.
        if (message == null) {
            return;
        }
        // Taken out here, before any handling, so the timeout can no longer fire for it.
        UCFMessageBase request = (message.getRequestId() != null) ? mPendingRequests.remove(message.getRequestId()) : null;

        if (message instanceof UCFMessageContactsResponse) {
            UCFMessageContactsResponse response = (UCFMessageContactsResponse) message;
            List<UCFServiceContact> contacts = response.getContacts();
            UCFService service = UCFServiceManager.getInstance().getServiceById(message.getServiceId());
            // The device's service state is updated only when the service is known and the
            // response carries a state. The contacts are stored and passed on either way.
            if (service != null && response.getServiceState() != null) {
                service.getDevice().setServiceState(response.getServiceState(), response.getServiceStateTimestamp(), response.getWifiOffTimestamp());
            }
            UCFServiceManager.getInstance().setServiceContacts(message.getServiceId(), contacts);
            for (ISipMessageReceivedListener listener : mListeners) {
                listener.onAvailableServiceContactsReceived(message.getServiceId(), contacts);
            }
        } else if (message instanceof UCFMessageAlarmsResponse) {
            UCFServiceManager.getInstance().setServiceAlarms(message.getServiceId(), ((UCFMessageAlarmsResponse) message).getAlarms());
            for (ISipMessageReceivedListener listener : mListeners) {
                listener.onAlarmsReceived();
            }
        } else if (message instanceof UCFMessageAlarmEvent) {
            UCFAlarm alarm = ((UCFMessageAlarmEvent) message).getAlarm();
            UCFServiceManager.getInstance().addServiceAlarm(alarm);
            for (ISipMessageReceivedListener listener : mListeners) {
                listener.onAlarmsReceived();
            }
            // No alarm notification is shown while UCFAppService has no instance, but the store
            // and the listeners are still updated.
            if (UCFAppService.getInstance() != null) {
                UCFAppService.getInstance().notifyAlarm(alarm);
            }
        } else if (message instanceof UCFMessageMissedCallsResponse) {
            UCFServiceManager.getInstance().setServiceMissedCalls(message.getServiceId(), ((UCFMessageMissedCallsResponse) message).getMissedCalls());
            for (ISipMessageReceivedListener listener : mListeners) {
                listener.onMissedCallsReceived();
            }
        } else if (message instanceof UCFMessageFwUpgradeStatus) {
            UCFMessageFwUpgradeStatus status = (UCFMessageFwUpgradeStatus) message;
            UCFDeviceFwUpgradeManager.getInstance().onDeviceFwStatusReceived(status.getStatus(), status.getProgress());
        }

        // Called last, after the stores have taken the new data, and for a response of any type,
        // including types not handled above.
        if (request != null && request.getListener() != null) {
            request.getListener().onReceivedResponse(request, from, to, text, date);
        }
    }

    /**
     * Asks the device of each service (the maintenance channel aside) for what its capabilities
     * offer: contacts, alarms (a PULL_ALARMS device; a PUSH_ALARMS device sends them itself) and
     * missed calls. Nothing is sent while the app is not registered.
     */
    public void requestDevicesData() {
        if (!UCFManager.isInstanciated() || UCFManager.getInstance().getAppInstanceSipCredentials() == null) {
            return;
        }
        String from = UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername();
        // Each device gets up to three separate requests, one for each kind it supports, all sent
        // to the username of the service's outgoing SIP credentials.
        for (UCFService service : UCFServiceManager.getInstance().getAllServices()) {
            UCFDevice device = service.getDevice();
            // The maintenance service, services without a device and services without outgoing
            // credentials are skipped.
            if (device == null || service.getType() == UCFService.Type.SER_MAINTENANCE || !service.areOutSipCredentialsAvailable()) {
                continue;
            }
            String to = service.getOutSipCredentials().getUsername();
            if (device.hasCapability(UCFDevice.CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED)) {
                // sendMessage returns false and records nothing when the app is not registered, so
                // no timeout is posted for a request that was never sent.
                UCFManager.getInstance().sendMessage(new UCFMessageDeviceDataRequest(UCFMessageDeviceDataRequest.Kind.CONTACTS, service, from, null), to);
            }
            // A device in push mode is not asked; its alarms arrive unrequested as alarm events,
            // which onMessageReceived handles.
            if (device.getAlarmManagementMode() == UCFDevice.EAlarmManagementMode.PULL_ALARMS && device.hasCapability(UCFDevice.CAP_GET_ALARMS_REQ_MSG_SUPPORTED)) {
                UCFManager.getInstance().sendMessage(new UCFMessageDeviceDataRequest(UCFMessageDeviceDataRequest.Kind.ALARMS, service, from, null), to);
            }
            if (device.hasCapability(UCFDevice.CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED)) {
                UCFManager.getInstance().sendMessage(new UCFMessageDeviceDataRequest(UCFMessageDeviceDataRequest.Kind.MISSED_CALLS, service, from, null), to);
            }
        }
    }
}
