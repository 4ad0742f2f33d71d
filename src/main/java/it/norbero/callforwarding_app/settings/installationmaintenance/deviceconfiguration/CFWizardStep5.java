/*
 * Shows the device's own text asking the user to join its hotspot and records this page as the
 * connect_to_device_hotspot step. On Next, it opens the page the device names as the following
 * step, with no parameters. A RESULT_OK from that page closes this one too.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;

/**
 * Wizard page that asks to connect the phone to the device's hotspot, with the device's own text.
 */
public class CFWizardStep5 extends CDeviceConfigurationWizardBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step5);
		setPageInfo(EDviceConfigurationStep.connect_to_device_hotspot, getClass().getName());

		((TextView) findViewById(R.id.content)).setText(UCFDeviceManager.getConnectToDeviceHotspotMessage(this, InstallationMaintenance.getDevice()));
		// Request code 675 is only passed on; the result is handled by its resultCode alone.
		findViewById(R.id.next_button).setOnClickListener(v -> startNextPage(null, 675));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
