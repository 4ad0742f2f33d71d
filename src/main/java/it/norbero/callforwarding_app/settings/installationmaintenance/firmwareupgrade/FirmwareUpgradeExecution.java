/*
 * Subscribes to the firmware upgrade manager only between onResume and onPause, and redraws a
 * status label and a progress bar on each status change. onResume also draws the current status at
 * once, so changes made while the page was paused still show.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

/**
 * Shows the device's firmware status and download progress as they change.
 */
public class FirmwareUpgradeExecution extends UCFGenericActivity implements IDeviceFwUpgradeManagerListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_upgrade_execution);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UCFDeviceFwUpgradeManager.getInstance().addListener(this);
		onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Removing here pairs with the add in onResume, so the listener is registered only while
		// the page is in the foreground.
		UCFDeviceFwUpgradeManager.getInstance().removeListener(this);
	}

	@Override
	public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status)
	{
		// A negative progress drops the percentage and resets the bar to 0; otherwise 42.6 becomes
		// the suffix " 43%" after the status name and bar value 43.
		double progress = UCFDeviceFwUpgradeManager.getInstance().getDeviceFwDownloadProgress();
		((TextView) findViewById(R.id.status)).setText(status.name() + (progress >= 0 ? " " + Math.round(progress) + "%" : ""));
		((ProgressBar) findViewById(R.id.upgrade_progress)).setProgress(progress >= 0 ? (int) Math.round(progress) : 0);
	}
}
