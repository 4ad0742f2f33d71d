package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;

/**
 * Wizard page for other settings: the device has none to set, so it only leads on to sending.
 */
public class CFWizardStep12 extends CDeviceConfigurationWizardBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step12);
		setPageInfo(EDviceConfigurationStep.other_config, getClass().getName());

		findViewById(R.id.next_button).setOnClickListener(v -> startNextPage(null, 683));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
