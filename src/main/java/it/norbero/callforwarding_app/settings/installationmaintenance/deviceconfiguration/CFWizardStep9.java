/*
 * Loads the IP routing settings from the UCFConfiguration singleton into two radio buttons and
 * four text fields, and stores them back when the user moves on. FIELDS fixes the order shared by
 * the load in onCreate, the read in onNext and the arguments of setIpRouting: address, mask,
 * gateway, DNS. Only the advanced choice shows the fields and requires them to be filled. A result
 * code returned from the following pages goes to the wizard base's finishOnResultOk.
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
 * Wizard page for the IP routing options: automatic (DHCP), or address, mask, gateway and DNS.
 */
public class CFWizardStep9 extends CDeviceConfigurationWizardBase
{
	/**
	 * Index order matters: values[i] in onCreate and onNext line up with these ids, so adding a
	 * field means extending both value arrays and the setIpRouting call.
	 */
	private static final int[] FIELDS = { R.id.edit_address, R.id.edit_mask, R.id.edit_gateway, R.id.edit_dns };

	private RadioButton radioAdvanced;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step9);
		setPageInfo(EDviceConfigurationStep.ip_routing_options, getClass().getName());

		UCFConfiguration conf = UCFConfiguration.getInstance();
		radioAdvanced = (RadioButton) findViewById(R.id.radio_advanced);
		// The listener is registered before the buttons are checked, so a stored advanced setup
		// shows its fields through it.
		radioAdvanced.setOnCheckedChangeListener((button, checked) -> findViewById(R.id.ll_advanced).setVisibility(checked ? View.VISIBLE : View.GONE));
		((RadioButton) findViewById(R.id.radio_default)).setChecked(conf.isDhcp());
		radioAdvanced.setChecked(! conf.isDhcp());
		// Set directly because with DHCP on, radioAdvanced stays unchecked, no change fires, and
		// the listener never hides the block.
		findViewById(R.id.ll_advanced).setVisibility(conf.isDhcp() ? View.GONE : View.VISIBLE);
		String[] values = { conf.getIpAddress(), conf.getNetmask(), conf.getGateway(), conf.getDns() };
		for (int i = 0; i < FIELDS.length; i++)
		{
			((EditText) findViewById(FIELDS[i])).setText(values[i]);
		}

		findViewById(R.id.next_button).setOnClickListener(v -> onNext());
	}

	private void onNext()
	{
		String[] values = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++)
		{
			values[i] = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
			// With DHCP chosen, empty fields pass and are stored as empty strings; with the
			// advanced choice, the first empty field in FIELDS order stops the save before
			// anything is stored.
			if (radioAdvanced.isChecked() && values[i].equals(""))
			{
				Toast.makeText(getApplicationContext(), getString(R.string.cf_fill_fields), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The first argument is true for DHCP, the inverse of the advanced button.
		UCFConfiguration.getInstance().setIpRouting(! radioAdvanced.isChecked(), values[0], values[1], values[2], values[3]);
		startNextPage(null, 680);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
