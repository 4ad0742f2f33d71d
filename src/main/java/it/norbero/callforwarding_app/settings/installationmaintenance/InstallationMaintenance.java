/*
 * Shows the installation and maintenance menu and holds, in static fields, the device that the
 * configuration wizard is working on. The entries open the configuration wizard, device
 * replacement, the post-installation test or the firmware upgrade, each started for result with
 * request code 668. A RESULT_OK or RESULT_FIRST_USER from any of them closes this screen with
 * RESULT_OK. onResume enables entries from the state of the test and firmware-upgrade managers,
 * and hides three entries unless extended configuration is enabled for one of two device models.
 * The wizard steps reach the current device through setDevice, setScannedQRCode and getDevice,
 * whose writes share lockDevice.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice12050250;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class InstallationMaintenance extends UCFGenericActivity implements View.OnClickListener
{
	/**
	 * Written by CFWizardStep1.onCreate as that class's name with "Step1" replaced by "Step". It
	 * is not read in this file.
	 */
	public static String CF_ACTIVTY_PREFIX;

	/******************************************************************************************/
	
	public static EDeviceType deviceType = EDeviceType.CFW_XXXX_58;
	
	/**
	 * The current wizard device. It is null until setDevice is called, and becomes null again
	 * whenever setDevice receives null. Writes happen under lockDevice together with deviceType,
	 * so the two fields change in step.
	 */
	private static UCFDevice device = null;
	
	/**
	 * A monitor shared by setDevice, setScannedQRCode and the EDeviceType overload of setDevice.
	 */
	static final Object lockDevice = new Object();
	
	/******************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.installation_maintenance);

		findViewById(R.id.device_configuration).setOnClickListener(this);
		findViewById(R.id.device_replacement).setOnClickListener(this);
		findViewById(R.id.post_installation_test).setOnClickListener(this);
		findViewById(R.id.firmware_upgrade).setOnClickListener(this);
	}

	/******************************************************************************************/

	@Override
	protected void onResume()
	{
		super.onResume();

		// Device configuration and replacement are blocked both while a test is activated and
		// while an upgrade is running. The post-installation test below is blocked only by a
		// running upgrade.
		findViewById(R.id.device_configuration).setEnabled(! (UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
		findViewById(R.id.device_replacement).setEnabled(!(UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
		findViewById(R.id.post_installation_test).setEnabled(! UCFDeviceFwUpgradeManager.getInstance().isRunning());
		// The helper sets the visibility of three entries and returns whether they are shown. The
		// firmware upgrade entry's enabled state is updated only in that case.
		if (updateExtendedConfigControlVisibility())
		{
			findViewById(R.id.firmware_upgrade).setEnabled(!UCFDeviceTestManager.getInstance().isActivated());
		}
		
		if (UCFDeviceFwUpgradeManager.getInstance().isActivated() && ! UCFDeviceFwUpgradeManager.getInstance().isRunning())
		{
			// A fw upgrade is activated but not running:
			// reset the UCFDeviceFwUpgradeManager state
			UCFDeviceFwUpgradeManager.getInstance().reset();
		}
	}

	/******************************************************************************************/

	@Override
	public void onClick(View v)
	{
		Intent i = new Intent();

		int id = v.getId();
		if (id == R.id.device_configuration)
		{
			i.setClass(this, CFWizardStep1.class);	
		}
		else if (id == R.id.device_replacement)
		{
			i.setClass(this, DeviceReplacement.class);
		}
		else if (id == R.id.post_installation_test)
		{
			// The test screen opens only for a configured device. Otherwise a warning dialog is
			// shown and the return skips starting any activity.
			if (UCFDeviceTestManager.getInstance().isDeviceConfigured())
			{
				i.setClass(this, PostInstallationTest.class);
			}
			else
			{
				displayMessage(R.string.warning, R.string.settings_post_installation_test_not_available);
				return;
			}
		}
		else if (id == R.id.firmware_upgrade)
		{
			i.setClass(this, FirmwareUpgrade.class);
		}
		
		startActivityForResult(i, 668);
	}
	
	/**
	 * Builds temporary 1083_83 and 12050250 device objects only to ask whether extended
	 * configuration is enabled. If either says yes, firmware upgrade, post-installation test and
	 * device replacement are made VISIBLE and true is returned. Otherwise all three become GONE
	 * and false is returned.
	 */
	private boolean updateExtendedConfigControlVisibility()
	{
		boolean res = false;
		
		if (((new UCFDevice1083_83().extendedConfigurationEnabled())) || (new UCFDevice12050250().extendedConfigurationEnabled()))
		{
			findViewById(R.id.firmware_upgrade).setVisibility(View.VISIBLE);
			findViewById(R.id.post_installation_test).setVisibility(View.VISIBLE);
			findViewById(R.id.device_replacement).setVisibility(View.VISIBLE);
			res =  true;
		}
		else
		{
			findViewById(R.id.firmware_upgrade).setVisibility(View.GONE);
			findViewById(R.id.post_installation_test).setVisibility(View.GONE);
			findViewById(R.id.device_replacement).setVisibility(View.GONE);
		}
		
		return res;
		
	}

	/******************************************************************************************/
	
	private void displayMessage(int headerResID, int messageResID)
	{
		// The dialog is not cancelable, so it closes only through its OK button, whose null
		// listener simply dismisses it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.
			setMessage(messageResID).setTitle(getString(headerResID)).
			setCancelable(false).
			setPositiveButton(R.string.button_ok,null).create().show();
	}
	
	/******************************************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)
		{
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
	
	/******************************************************************************************/
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/******************************************************************************************/
	
	public static void setDevice(UCFDevice device)
	{
		synchronized (lockDevice)
		{
			InstallationMaintenance.device = device;
			// A null device resets deviceType to UNDEFINED, so the type never describes a device
			// that has been cleared.
			deviceType = (device != null) ? device.getDeviceType() : EDeviceType.UNDEFINED;
		}
	}
	
	/******************************************************************************************/

	public static UCFDevice.UCFDeviceRetValue setScannedQRCode(String qrCodeData) 
	{
		// With no device set, the result stays ERROR_UNKNOWN_DEVICE_TYPE and neither field
		// changes.
		UCFDevice.UCFDeviceRetValue res = UCFDevice.UCFDeviceRetValue.ERROR_UNKNOWN_DEVICE_TYPE; 
		
		synchronized (lockDevice)
		{
			if (device != null)
			{
				res = device.setScannedQRCode(qrCodeData);
				// deviceType is re-read from the device after the scan, so both fields match
				// whatever the device now reports.
				deviceType = device.getDeviceType();
			}

			return res;
		}
	}

	/******************************************************************************************/
	
	public static UCFDevice setDevice(EDeviceType deviceType)
	{
		synchronized (lockDevice)
		{
			// Delegates to the UCFDevice overload. Taking lockDevice again inside it is allowed
			// because Java monitors are reentrant. The device just stored is returned.
			setDevice(UCFDevice.convertToDevice(deviceType));
			return device;
		}
	}

	/******************************************************************************************/
	
	public static UCFDevice getDevice()
	{
		// Returns null until a device has been set. The wizard steps call methods on the result
		// directly.
		return device;
	}
}
