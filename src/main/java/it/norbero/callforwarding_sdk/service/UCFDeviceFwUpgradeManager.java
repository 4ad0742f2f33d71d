/*
 * Tracks a firmware upgrade of the device in the installer data at two levels. The first is an
 * in-memory Status that activate and reset switch and that starts as IDLE on each new instance.
 * The second is a DeviceFwStatus with download progress, stored as text in UCFDeviceTestManager's
 * installer data and saved through UCFCustoms on every change. start marks the upgrade activated,
 * sets PRESTARTING and sends a start request over SIP; a refused send or an ERROR or TIMEOUT
 * result turns the status to ERROR. From then on onDeviceFwStatusReceived applies each status the
 * device reports, and each such change is posted to listeners through UIThreadDispatcher.
 */
package it.norbero.callforwarding_sdk.service;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeStartRequest;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;

import org.linphone.core.LinphoneChatMessage;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Firmware upgrade of the configured device. A start request goes to the device, whose status
 * messages then drive DeviceFwStatus. The state lives in the installer data of
 * UCFDeviceTestManager, which is persisted, so a running upgrade survives a restart.
 */
public class UCFDeviceFwUpgradeManager {

    public enum Status {
        IDLE, ACTIVATED
    }

    /**
     * NONE covers a missing or unreadable stored value; the other constants are stored by name, so
     * renaming one makes stored values read back as NONE.
     */
    public enum DeviceFwStatus {
        NONE, IDLE, PRESTARTING, STARTING, DOWNLOADING, DOWNLOADED, UPDATING, STOPPING, STOPPED, COMPLETED, ERROR
    }

    private static UCFDeviceFwUpgradeManager instance = null;

    /**
     * Copy-on-write, so a dispatch loop can iterate while listeners are added or removed on
     * another thread.
     */
    private final List<IDeviceFwUpgradeManagerListener> listeners = new CopyOnWriteArrayList<>();
    private Status status = Status.IDLE;

    public static synchronized UCFDeviceFwUpgradeManager getInstance() {
        if (instance == null) instance = new UCFDeviceFwUpgradeManager();
        return instance;
    }

    public void addListener(IDeviceFwUpgradeManagerListener listener) {
        // A listener already present is not added again, so it is told once per change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(IDeviceFwUpgradeManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Looked up on each access, so the state always follows the installer data
     * UCFDeviceTestManager holds at that moment.
     */
    private UCFDeviceInstallerData data() {
        return UCFDeviceTestManager.getInstance().getDeviceInstallerData();
    }

    /**
     * Persists the whole installer data object, including fields this class did not touch.
     */
    private void save() {
        UCFCustoms.getInstance().setDeviceInstallerData(data());
    }

    public Status getStatus() {
        return status;
    }

    public boolean isActivated() {
        return status == Status.ACTIVATED;
    }

    /**
     * True from the start request until the device reports COMPLETED or ERROR.
     */
    public boolean isRunning() {
        // NONE, IDLE, COMPLETED and ERROR count as not running, and so does an unreadable stored
        // value, because getDeviceFwStatus maps it to NONE.
        switch (getDeviceFwStatus()) {
            case PRESTARTING:
            case STARTING:
            case DOWNLOADING:
            case DOWNLOADED:
            case UPDATING:
            case STOPPING:
            case STOPPED:
                return true;
            default:
                return false;
        }
    }

    public DeviceFwStatus getDeviceFwStatus() {
        try {
            // valueOf throws on null or on text that names no constant; both cases are caught
            // below and read as NONE.
            return DeviceFwStatus.valueOf(data().getDeviceFwStatus());
        } catch (RuntimeException e) {
            return DeviceFwStatus.NONE;
        }
    }

    /**
     * Download progress as the device reports it, -1 when unknown.
     */
    public double getDeviceFwDownloadProgress() {
        return data().getDeviceFwDownloadProgress();
    }

    public void activate() {
        data().setHasBeenFwUpgradePreviouslyActivated(true);
        save();
        setStatus(Status.ACTIVATED);
    }

    /**
     * Asks the device of the service to start its upgrade. False when the request cannot be sent;
     * the status is then ERROR.
     */
    public boolean start(UCFService service) {
        activate();
        // activate runs first, so the activated flag is saved even if the request then fails;
        // progress -1 means unknown until the device reports.
        setDeviceFwStatus(DeviceFwStatus.PRESTARTING, -1);
        UCFMessageFwUpgradeStartRequest message = new UCFMessageFwUpgradeStartRequest(service,
                UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), new UCFMessageBase.UCFMessageBaseListener() {
            @Override
            public void onReceivedResponse(UCFMessageBase message, String from, String to, String jsonResponse, Date date) {
                Log.d("[UCFDeviceFwUpgradeManager] Start response from ", from);
            }

            @Override
            public void onResult(UCFMessageBase message, ResultType result, Bundle bundle) {
                // Only failures change the status here; a successful result leaves PRESTARTING
                // until the device's own status messages arrive.
                if (result == ResultType.TIMEOUT || result == ResultType.ERROR) {
                    setDeviceFwStatus(DeviceFwStatus.ERROR, -1);
                }
            }

            @Override
            public void onLinphoneChatMessageStateChanged(UCFMessageBase message, LinphoneChatMessage.State state) {
            }
        });
        // The message carries the app's own SIP address and is sent to the user name of the
        // service's outgoing SIP account.
        boolean sent = UCFManager.getInstance().sendMessage(message, service.getOutSipCredentials().getUsername());
        // A refused send sets ERROR here and returns false, so callers see the failure both
        // through the result and through the listeners.
        if (!sent) setDeviceFwStatus(DeviceFwStatus.ERROR, -1);
        return sent;
    }

    /**
     * A firmware status message from the device.
     */
    public void onDeviceFwStatusReceived(DeviceFwStatus deviceFwStatus, double progress) {
        Log.d("[UCFDeviceFwUpgradeManager] Device firmware status ", deviceFwStatus, " progress ", progress);
        setDeviceFwStatus(deviceFwStatus, progress);
    }

    public void reset() {
        data().setHasBeenFwUpgradePreviouslyActivated(false);
        data().setHasBeenFwUpgradePreviouslyCompleted(false);
        // The two flags cleared above are not saved on their own; setDeviceFwStatus saves the
        // whole data, so this call persists them as well.
        setDeviceFwStatus(DeviceFwStatus.NONE, -1);
        setStatus(Status.IDLE);
    }

    private void setStatus(Status s) {
        // Listeners hear only real changes: calling activate twice notifies once.
        if (status != s) {
            status = s;
            UIThreadDispatcher.dispatch(() -> {
                for (IDeviceFwUpgradeManagerListener listener : listeners) listener.onFwUpgradeStatusChanged(s);
            });
        }
    }

    private void setDeviceFwStatus(DeviceFwStatus deviceFwStatus, double progress) {
        data().setDeviceFwStatus(deviceFwStatus.name());
        data().setDeviceFwDownloadProgress(progress);
        // In this class the completed flag is set only here and cleared only by reset, so it stays
        // true through later statuses.
        if (deviceFwStatus == DeviceFwStatus.COMPLETED) data().setHasBeenFwUpgradePreviouslyCompleted(true);
        save();
        // Posted on every call, unlike setStatus, so a progress update with an unchanged status
        // still reaches listeners.
        UIThreadDispatcher.dispatch(() -> {
            for (IDeviceFwUpgradeManagerListener listener : listeners) listener.onFwUpgradeDeviceStatusChanged(deviceFwStatus);
        });
    }
}
