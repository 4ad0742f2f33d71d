package it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

/**
 * Starts the installer test of the configured device on the channel the installer chooses among
 * those that have a SIP account, then closes with RESULT_OK.
 */
public class PostInstallationTest extends UCFGenericActivity
{
	private Spinner channels;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_installation_test);

		channels = (Spinner) findViewById(R.id.spn_channel_number);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getChannelNumbers());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channels.setAdapter(adapter);

		findViewById(R.id.start).setOnClickListener(v -> startTest());
	}

	/**
	 * The channel numbers of the installer data's SIP accounts; accounts without one are the
	 * device's own.
	 */
	private List<String> getChannelNumbers()
	{
		List<String> numbers = new ArrayList<>();
		try
		{
			Object accounts = new JSONParser().parse(UCFDeviceTestManager.getInstance().getDeviceInstallerData().getSipAccountsJson());
			for (Object account : (JSONArray) accounts)
			{
				Object number = ((JSONObject) account).get("channel_number");
				if (number != null && ! number.toString().isEmpty())
				{
					numbers.add(number.toString());
				}
			}
		}
		catch (Exception e)
		{
			Log.e("[PostInstallationTest] No SIP accounts: ", e.getMessage());
		}
		return numbers;
	}

	private void startTest()
	{
		if (channels.getSelectedItem() == null)
		{
			return;
		}
		UCFDevice device = InstallationMaintenance.getDevice();
		// As in Main, an unknown device counts as cloud managed.
		UCFDeviceTestManager.getInstance().activate(Integer.parseInt(channels.getSelectedItem().toString()),
				device == null || device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD);
		setResult(RESULT_OK);
		finish();
	}
}
