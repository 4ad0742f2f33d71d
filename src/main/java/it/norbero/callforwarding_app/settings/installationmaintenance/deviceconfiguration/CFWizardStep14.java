package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

/**
 * Last wizard page: the device accepted its configuration. A device that asks for it is marked
 * configured, which starts the installer test in Main; Next closes the wizard with RESULT_OK.
 */
public class CFWizardStep14 extends CDeviceConfigurationWizardBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step14);
		setPageInfo(EDviceConfigurationStep.configuration_successful, getClass().getName());

		if (InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().deviceConfiguredFlagRequested())
		{
			UCFDeviceTestManager.getInstance().setDeviceConfigured(true);
		}

		findViewById(R.id.next_button).setOnClickListener(v -> {
			this.setResult(RESULT_OK);
			this.finish();
		});
	}
}
