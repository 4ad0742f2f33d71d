/*
 * Sends the wizard's collected configuration to the device and moves on only if the device accepts
 * it. Next builds a JSON object on the UI thread from the configuration values, the installation
 * name and the parsed SIP accounts. It then posts that object from a background thread to the
 * configuration server address with "configuration" appended. The result is passed back to the UI
 * thread, where the progress dialog closes and either the next page opens or an error dialog is
 * shown. A later page's RESULT_OK closes this page too, so the wizard unwinds.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

/**
 * Wizard page that sends the collected configuration to the device: the UCFConfiguration values,
 * the installation name and the channel's SIP accounts, as JSON in an HTTP POST to the device
 * configuration address setting. The wizard goes on only when the device accepts it.
 */
public class CFWizardStep13 extends CDeviceConfigurationWizardBase
{
	/**
	 * Used as both the connect and the read timeout, so a silent device makes a send fail after
	 * about 15 seconds in either phase.
	 */
	private static final int TIMEOUT_MS = 15000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step13);
		setPageInfo(EDviceConfigurationStep.send_config_to_device, getClass().getName());

		((TextView) findViewById(R.id.content)).setText(UCFDeviceManager.getStoreConfigurationMessage(this, InstallationMaintenance.getDevice()));
		findViewById(R.id.next_button).setOnClickListener(v -> sendConfiguration());
	}

	private void sendConfiguration()
	{
		UCFProgressDialog.getInstance().show(this);
		// Both strings are built before the thread starts, so the background code only reads final
		// values.
		final String configuration = buildConfiguration().toJSONString();
		// The server setting is joined directly to "configuration" with no separator added, so the
		// setting must end with a slash to form a path.
		final String address = UCFCustoms.getInstance().getDeviceConfigurationServer() + "configuration";
		new Thread(() -> {
			boolean accepted = post(address, configuration);
			// The dialogs and the next activity must be handled on the UI thread, hence the
			// hand-off from the worker thread.
			runOnUiThread(() -> {
				UCFProgressDialog.getInstance().dismiss();
				if (accepted)
				{
					startNextPage(null, 684);
				}
				else
				{
					new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.cf_sending_failed)
							.setCancelable(false).setPositiveButton(R.string.button_ok, null).create().show();
				}
			});
		}, "CFWizardStep13").start();
	}

	private JSONObject buildConfiguration()
	{
		JSONObject json = UCFConfiguration.getInstance().toJSON();
		json.put("installation_name", UCFDeviceTestManager.getInstance().getDeviceInstallationName());
		try
		{
			// If the installer data is missing or its SIP accounts fail to parse, the exception is
			// caught and logged, sip_accounts is left out, and the rest is still sent.
			json.put("sip_accounts", new JSONParser().parse(UCFDeviceTestManager.getInstance().getDeviceInstallerData().getSipAccountsJson()));
		}
		catch (Exception e)
		{
			Log.e("[CFWizardStep13] No SIP accounts to send: ", e.getMessage());
		}
		return json;
	}

	/**
	 * True when the device answers HTTP 200 with the JSON result code 0.
	 */
	private static boolean post(String address, String body)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, including other 2xx codes, counts as refused.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.w("[CFWizardStep13] Device answered HTTP ", connection.getResponseCode());
				return false;
			}
			try (InputStream in = connection.getInputStream())
			{
				// A body that is not a JSON object throws and ends in the catch, which returns
				// false; a missing or non-numeric code also means refused.
				Object code = ((JSONObject) new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("code");
				return code instanceof Number && ((Number) code).intValue() == 0;
			}
		}
		catch (Exception e)
		{
			Log.e("[CFWizardStep13] Sending the configuration failed: ", e);
			return false;
		}
		finally
		{
			// The connection is null only if opening it failed; otherwise it is released on every
			// path, on success or error.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finishOnResultOk(resultCode);
	}
}
