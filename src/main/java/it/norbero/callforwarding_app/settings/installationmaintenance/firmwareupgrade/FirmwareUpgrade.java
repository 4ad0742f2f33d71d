/*
 * Looks up the service that belongs to the device under maintenance and enables the start button
 * only when the device reports an available upgrade and a matching service exists. On a tap it
 * records the installation name with the test manager, then asks the upgrade manager to start on
 * that service. Success closes the page with RESULT_OK; failure keeps it open with an error text.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

/**
 * Starts the firmware upgrade of the configured device when the device says one is available; the
 * request goes to the device through its service, and Main follows the run.
 */
public class FirmwareUpgrade extends UCFGenericActivity
{
	/**
	 * Stays null unless the device is known, reports AVAILABLE and has a matching service; null
	 * also keeps the start button disabled.
	 */
	private UCFService service;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_upgrade);

		UCFDevice device = InstallationMaintenance.getDevice();
		if (device != null && device.fwUpgradeAvailable() == UCFDevice.EFWUpgradeMode.AVAILABLE)
		{
			// Matched by the device's UID or its MAC address, on the device's channel.
			service = UCFServiceManager.getInstance().getServiceByMacAddressOrUid(device.getDeviceUID(), device.getMacAddress(), device.getChannel());
		}
		((TextView) findViewById(R.id.content)).setText(service != null ? R.string.dg_new_fw_version_available : R.string.wizard_error_fw_upgrade_unavailable);
		findViewById(R.id.start).setEnabled(service != null);
		// The lambda captures device even when it is null, but it runs only through an enabled
		// button, which needs a non-null service and so a non-null device.
		findViewById(R.id.start).setOnClickListener(v -> startUpgrade(device));
	}

	private void startUpgrade(UCFDevice device)
	{
		// Main's banner names the installation being upgraded.
		UCFDeviceTestManager.getInstance().setDeviceInstallationName(device.getDeviceInstallationName());
		// On false nothing is finished, so the installer can tap start again.
		if (UCFDeviceFwUpgradeManager.getInstance().start(service))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.to_fw_upgrade_started), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			((TextView) findViewById(R.id.content)).setText(R.string.dg_fw_ugrade_error);
		}
	}
}
