/*
 * Shows the settings menu and opens one sub-screen for each tapped entry, each started for result
 * with request code 668. The installation and maintenance entry is made visible and clickable only
 * when Compatibility.isDeviceMax() is false. The service management entry is enabled or disabled
 * on every resume, based on the state of the test manager and the firmware-upgrade manager. When a
 * sub-screen returns RESULT_OK or RESULT_FIRST_USER, this screen reports RESULT_OK and closes, so
 * a completion further down the stack unwinds through here.
 */
package it.norbero.callforwarding_app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class Settings extends UCFGenericActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		
		findViewById(R.id.user_account).setOnClickListener(this);

		// The click listener is attached only inside this branch, so on a device where
		// isDeviceMax() is true, taps on this entry never reach onClick.
		if (! Compatibility.isDeviceMax())
		{
			findViewById(R.id.installation_maintenance).setVisibility(View.VISIBLE);
			findViewById(R.id.installation_maintenance).setOnClickListener(this);
		}
		
		findViewById(R.id.service_management).setOnClickListener(this);
		findViewById(R.id.app_configuration).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This runs on every resume, so it is re-evaluated after returning from a sub-screen. The
		// entry is disabled while a device test is activated or a firmware upgrade is running.
		findViewById(R.id.service_management).setEnabled(!(UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
	}

	@Override
	public void onClick(View v)
	{
		Intent i = new Intent();

		int id = v.getId();
		if (id == R.id.user_account)
		{
			i.setClass(this, UserAccount.class);
		}
		else if (id == R.id.installation_maintenance)
		{
			i.setClass(this, InstallationMaintenance.class);
		}
		else if (id == R.id.service_management)
		{
			i.setClass(this, ServiceManagement.class);
		}
		else if (id == R.id.app_configuration)
		{
			i.setClass(this, AppConfiguration.class);
		}
		else if (id == R.id.exit)
		{
			// The shared exit flag is set before finishing. The return skips the
			// startActivityForResult call below.
			Main.isExiting = true;
			this.finish();
			return;
		}

		startActivityForResult(i, 668);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_FIRST_USER is treated the same as RESULT_OK: either one closes this menu with
		// RESULT_OK.
		if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)
		{
			this.setResult(RESULT_OK);
			this.finish(); 
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
