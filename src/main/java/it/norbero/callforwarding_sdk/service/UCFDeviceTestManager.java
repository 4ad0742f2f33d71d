/*
 * Keeps one shared test session for a device installation, moves it through the Status values and
 * tells registered listeners of each change. activate marks the installer data as tested, hands it
 * to UCFCustoms and registers the service built by extractService. It can also start an hourly
 * cloud poll that suspends the test when the device leaves FACTORY or MAINTENANCE. complete,
 * suspend and reset end the session by removing the registered service, and suspend and reset also
 * swap in fresh installer data and can ask the cloud manager to refresh services. Status, poll
 * timer and installer data are shared by all these paths.
 */
package it.norbero.callforwarding_sdk.service;

import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UCFDeviceTestManager {

	public enum Status {
		NONE, IDLE, ACTIVATED, COMPLETING, COMPLETED, SUSPENDED, ERROR
	}

	/**
	 * Created lazily by getInstance with no locking and cleared by destroy, so the next
	 * getInstance after destroy builds an instance with empty installer data, status NONE and no
	 * listeners.
	 */
	private static UCFDeviceTestManager instance = null;

	// Environment
	private final List<IDeviceTestManagerListener> deviceTestManagerListeners = new ArrayList<>();
	private Status status = Status.NONE;
	private Timer checkDeviceStatusTimer;
	private UCFDeviceInstallerData deviceInstallerData = null;

	public static UCFDeviceTestManager getInstance() {
		if (instance == null) instance = new UCFDeviceTestManager();
		return instance;
	}

	private UCFDeviceTestManager() {
		deviceInstallerData = new UCFDeviceInstallerData();
	}

	public void addListener(final IDeviceTestManagerListener listener) {
		// Duplicates are ignored, so each listener gets one callback per status change.
		if (!deviceTestManagerListeners.contains(listener)) deviceTestManagerListeners.add(listener);
	}

	public void removeListener(final IDeviceTestManagerListener listener) {
		if (deviceTestManagerListeners.contains(listener)) deviceTestManagerListeners.remove(listener);
	}

	public boolean isDeviceConfigured() {
		return deviceInstallerData != null && deviceInstallerData.isDeviceConfigured();
	}

	public boolean isActivated() {
		return status == Status.ACTIVATED;
	}

	public boolean isSuspended() {
		return status == Status.SUSPENDED;
	}

	public Status getStatus() { return status; }

	/**
	 * Listeners are notified only when the value actually changes, in registration order and on
	 * the caller's thread; setting the current status again is silent.
	 */
	public void setStatus(Status s) {
		if (status != s) {
			Log.i("[UCFDeviceTestManager] Test status changed to ", s);
			status = s;
			for (final IDeviceTestManagerListener deviceTestManagerListener : deviceTestManagerListeners) {
				deviceTestManagerListener.onTestStatusChanged(status);
			}
		}
	}

	// Data retrieving

	public void setDeviceInstallerData(UCFDeviceInstallerData deviceInstallerData) {
		// Also hands the object to UCFCustoms, as the other setters below do after changing the
		// installer data.
		this.deviceInstallerData = deviceInstallerData;
		UCFCustoms.getInstance().setDeviceInstallerData(this.deviceInstallerData);
	}

	public UCFDeviceInstallerData getDeviceInstallerData() { return deviceInstallerData; }

	public boolean hasBeenPreviouslyActivated()
	{
		return deviceInstallerData.hasBeenTestPreviouslyActivated();
	}

	public String getDeviceUID()
	{
		return deviceInstallerData.getDeviceUID();
	}

	public void setDeviceInstallationName(String deviceInstallerName) {
		deviceInstallerData.setDeviceInstallationName(deviceInstallerName);
		UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);
	}

	public String getDeviceInstallationName()
	{
		return deviceInstallerData.getDeviceInstallationName();
	}

	public void setDeviceConfigured(boolean configured) {
		deviceInstallerData.setDeviceConfigured(configured);
		UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);
	}
	public boolean getDeviceConfigured()
	{
		return deviceInstallerData.isDeviceConfigured();
	}
	public int getSelectedChannelNumber() {return deviceInstallerData.getSelectedChannelNumber();}

	/**
	 * Runs from any status without checking configuration; the service is in place before
	 * listeners hear ACTIVATED, and polling starts only after that. Calling it again replaces the
	 * service through addOrReplaceService.
	 */
	public void activate(final boolean checkDeviceStatusOnCloud) {
		deviceInstallerData.setHasBeenTestPreviouslyActivated(true);
		UCFCustoms.getInstance().setDeviceInstallerData(deviceInstallerData);

		UCFServiceManager.getInstance().addOrReplaceService(deviceInstallerData.extractService());

		setStatus(Status.ACTIVATED);

		if (checkDeviceStatusOnCloud) {
			startCheckDeviceStatusTimer();
		}
	}

	/**
	 * Any earlier timer is cancelled first so only one poll runs. The first check fires at once
	 * (delay 0), then every CHECKDEVICESTATUSINTERVAL ms; the Timer thread only hands the work to
	 * UIThreadDispatcher.dispatch, where the cloud call and any suspend run.
	 */
	private void startCheckDeviceStatusTimer() {
		if (checkDeviceStatusTimer != null) {
			checkDeviceStatusTimer.cancel();
			checkDeviceStatusTimer.purge();
		}
		checkDeviceStatusTimer = new Timer();
		checkDeviceStatusTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				UIThreadDispatcher.dispatch(() -> {
					UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getDeviceStatus(
							deviceInstallerData.getDeviceUID(), new ICloudManagerListener() {

								@Override
								public void onGetDeviceStatusResult(int cloudStatus, EDeviceStatus deviceStatus, String deviceName, boolean onboarded) {
									// cloudStatus 0 is success. A device in any state other than
									// FACTORY or MAINTENANCE suspends the test, which cancels this
									// timer, as reset(), completion and destroy() do.
									if ((cloudStatus == 0) && deviceStatus != EDeviceStatus.FACTORY && deviceStatus != EDeviceStatus.MAINTENANCE) {
										suspend();
									}
								}
							});
				});
			}
		}, 0, CHECKDEVICESTATUSINTERVAL);
	}

	/**
	 * An unconfigured device resets the session to IDLE instead of activating, which also asks the
	 * cloud for services. The channel is stored before activate builds the service, since
	 * extractService reads it.
	 */
	public void activate(final int selectedChannelNumber, final boolean checkDeviceStatusOnCloud) {
		if (!isDeviceConfigured()) {
			Log.e("[UCFDeviceTestManager] Error device not installed");
			reset();
			return;
		}

		deviceInstallerData.setSelectedChannelNumber(selectedChannelNumber);
		activate(checkDeviceStatusOnCloud);
	}

	public void suspend() {
		suspend(true);
	}

	/**
	 * refreshServices is passed on to removeData, where false skips the cloud getServices call.
	 */
	public void suspend(boolean refreshServices) {
		cancelCheckDeviceStatusTimer();
		removeData(refreshServices);
		setStatus(Status.SUSPENDED);
	}

	/**
	 * Only valid from ACTIVATED. A cloud-managed device must accept WORKING before the service is
	 * removed. On a cloud error, status shows ERROR for 1000 ms, then returns to ACTIVATED so
	 * complete can be called again, unless the test was reset or suspended meanwhile.
	 */
	public void complete(UCFDevice selectedDevice) {
		if (status != Status.ACTIVATED) {
			Log.w("[UCFDeviceTestManager] Cannot complete a not active test");
			return;
		}
		setStatus(Status.COMPLETING);
		if (selectedDevice != null && selectedDevice.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD) {
			//Call Cloud to set status to WORKING
			UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).setDeviceStatus(deviceInstallerData.getDeviceUID(),
					EDeviceStatus.WORKING.toString(), new ICloudManagerListener() {
				@Override
				public void onSetDeviceStatusResult(int cloudStatus) {
					if (cloudStatus == 0) {
						UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
						cancelCheckDeviceStatusTimer();
						setStatus(Status.COMPLETED);
					} else {
						setStatus(Status.ERROR);
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(() -> {
							if (status == Status.ERROR) setStatus(Status.ACTIVATED);
						}, 1000);
					}
				}
			});
		}
		else {
			// Without cloud status management the test completes at once; this path removes the
			// service by MAC address, whereas removeData removes it by UID and channel.
			UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
			cancelCheckDeviceStatusTimer();
			setStatus(Status.COMPLETED);
		}
	}

	public void reset() {
		reset(true);
	}

	/**
	 * Same cancel as cancelCheckDeviceStatusTimer, then data removal, then IDLE, so listeners see
	 * IDLE only after the data is gone.
	 */
	public void reset(final boolean refreshServices) {
		if (checkDeviceStatusTimer != null) {
			checkDeviceStatusTimer.cancel();
			checkDeviceStatusTimer.purge();
		}
		removeData(refreshServices);
		setStatus(Status.IDLE);
	}

	private void removeData(final boolean refreshServices) {
		if (deviceInstallerData != null) {
			// The service is removed by UID and selected channel, read before the data object is
			// replaced below; after the swap the channel would read 0.
			UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceUID(), getSelectedChannelNumber());
		}
		// Fresh data starts unconfigured, so a later activate(int, boolean) fails the configured
		// check until new data is set.
		deviceInstallerData = new UCFDeviceInstallerData();
		UCFCustoms.getInstance().resetDeviceInstallerData();
		if(refreshServices) {
			UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getServices(null);
		}
	}

	public void destroy() {
		cancelCheckDeviceStatusTimer();
		// Only the timer and the static reference are dropped; status, listeners and the
		// registered service stay with the old object.
		instance = null;
	}

	private void cancelCheckDeviceStatusTimer() {
		if (checkDeviceStatusTimer != null) {
			checkDeviceStatusTimer.cancel();
			checkDeviceStatusTimer.purge();
		}
	}

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, so cloud status checks run one hour apart.
	 */
	private static final int CHECKDEVICESTATUSINTERVAL = 60 * 60 * 1000;
}
