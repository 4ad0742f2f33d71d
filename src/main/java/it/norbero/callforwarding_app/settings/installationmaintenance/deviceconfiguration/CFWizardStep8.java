/*
 * Loads the Wi-Fi-off interval from the shared UCFConfiguration singleton into a checkbox and two
 * time fields, and writes it back only when the user moves on. The checkbox listener shows or
 * hides the interval block. onNext checks the input, stores it, then opens the next wizard page.
 * onActivityResult passes each returned result code to the wizard base's finishOnResultOk.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

/**
 * Wizard page for the optional daily interval in which the device switches Wi-Fi off, from and to
 * as "HH:mm".
 */
public class CFWizardStep8 extends CDeviceConfigurationWizardBase
{
	/**
	 * Accepts 24-hour times from 00:00 to 23:59 with two-digit hours: "07:30" matches, while
	 * "7:30" and "24:00" do not.
	 */
	private static final String TIME_PATTERN = "([01]\\d|2[0-3]):[0-5]\\d";

	private CheckBox switchOff;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step8);
		setPageInfo(EDviceConfigurationStep.switch_off_wifi_connection_interval, getClass().getName());

		switchOff = (CheckBox) findViewById(R.id.switch_off);
		// The listener is registered before setChecked, so loading a checked state runs it and
		// shows the block.
		switchOff.setOnCheckedChangeListener((button, checked) -> findViewById(R.id.interval_1).setVisibility(checked ? View.VISIBLE : View.GONE));
		switchOff.setChecked(UCFConfiguration.getInstance().isWifiOffIntervalEnabled());
		// Set directly because setChecked(false) on a box that is already unchecked fires no
		// change, and the listener would never hide the block.
		findViewById(R.id.interval_1).setVisibility(switchOff.isChecked() ? View.VISIBLE : View.GONE);
		((EditText) findViewById(R.id.start_time1)).setText(UCFConfiguration.getInstance().getWifiOffFrom());
		((EditText) findViewById(R.id.end_time1)).setText(UCFConfiguration.getInstance().getWifiOffTo());

		findViewById(R.id.next_button).setOnClickListener(v -> onNext());
	}

	private void onNext()
	{
		String from = ((EditText) findViewById(R.id.start_time1)).getText().toString().trim();
		String to = ((EditText) findViewById(R.id.end_time1)).getText().toString().trim();
		// Times are checked only while the interval is enabled; an equal pair such as "22:00" and
		// "22:00" is refused like a malformed time.
		if (switchOff.isChecked() && (! from.matches(TIME_PATTERN) || ! to.matches(TIME_PATTERN) || from.equals(to)))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.cf_alert_set_interval), Toast.LENGTH_SHORT).show();
			return;
		}
		// When the box is off, the texts are stored as typed, with no pattern check.
		UCFConfiguration.getInstance().setWifiOffInterval(switchOff.isChecked(), from, to);
		startNextPage(null, 679);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
