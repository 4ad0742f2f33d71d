/*
 * Collects the device's connection type: wired, or Wi-Fi with a network name and password,
 * pre-filled from the stored configuration. Choosing wired hides the Wi-Fi fields. Next stores the
 * choice, and for Wi-Fi the credentials, in UCFConfiguration, then opens the device's next step
 * with isEth in the bundle.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

/**
 * Wizard page for the connection type: Wi-Fi with network name and password, or wired. The choice
 * goes to the device's next step as "isEth".
 */
public class CFWizardStep7 extends CDeviceConfigurationWizardBase
{
	private RadioButton radioWired;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step7);
		setPageInfo(EDviceConfigurationStep.choose_connection_type, getClass().getName());

		radioWired = (RadioButton) findViewById(R.id.radio_wired);
		// Registered before the setChecked call below, so a change of state made by that call also
		// updates the Wi-Fi fields.
		radioWired.setOnCheckedChangeListener((button, checked) -> findViewById(R.id.ll_wifi).setVisibility(checked ? View.GONE : View.VISIBLE));
		radioWired.setChecked(UCFConfiguration.getInstance().isEthernet());
		((RadioButton) findViewById(R.id.radio_wifi)).setChecked(! UCFConfiguration.getInstance().isEthernet());
		((EditText) findViewById(R.id.edit_ssid)).setText(UCFConfiguration.getInstance().getWifiSsid());
		((EditText) findViewById(R.id.edit_password)).setText(UCFConfiguration.getInstance().getWifiPassword());

		findViewById(R.id.next_button).setOnClickListener(v -> onNext());
	}

	private void onNext()
	{
		boolean isEth = radioWired.isChecked();
		if (! isEth)
		{
			String ssid = ((EditText) findViewById(R.id.edit_ssid)).getText().toString().trim();
			// A blank or spaces-only network name stops here with a toast; the password may be
			// empty and is stored untrimmed.
			if (ssid.equals(""))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.cf_insert_wifi), Toast.LENGTH_SHORT).show();
				return;
			}
			UCFConfiguration.getInstance().setWifi(ssid, ((EditText) findViewById(R.id.edit_password)).getText().toString());
		}
		// Stored for both choices; choosing wired skips setWifi, so any earlier Wi-Fi values
		// remain stored.
		UCFConfiguration.getInstance().setEthernet(isEth);

		Bundle bundle = new Bundle();
		// Passed with the current step to getnextWizardStep, which picks the next page.
		bundle.putBoolean("isEth", isEth);
		startNextPage(bundle, 678);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
