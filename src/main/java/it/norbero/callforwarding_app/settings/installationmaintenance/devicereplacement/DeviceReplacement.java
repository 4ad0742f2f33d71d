package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Device replacement: the installer scans the QR code of the broken device, then the one of a new
 * device of the same type; the cloud moves the broken device's services and name to the new one,
 * and the finalization page closes the flow with RESULT_OK.
 */
public class DeviceReplacement extends UCFGenericActivity
{
	private String brokenDeviceQRCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_replacement);
		((TextView) findViewById(R.id.content)).setText(R.string.settings_device_replacement_scan_broken);
		findViewById(R.id.scan_button).setOnClickListener(v -> startActivityForResult(new Intent(this, UCFQRCodeScannerActivity.class), 600));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 600 || resultCode != RESULT_OK)
			return;

		String scannedQRCode = data.getStringExtra(UCFQRCodeScannerActivity.SCAN_RESULT);
		UCFQRCode qrCode = new UCFQRCode(scannedQRCode);
		// The new device must be of the broken device's type.
		if (! qrCode.isValid() || (brokenDeviceQRCode != null && qrCode.getDeviceType() != new UCFQRCode(brokenDeviceQRCode).getDeviceType()))
		{
			displayMessage(getString(R.string.wizard_error_qrcode_not_valid));
		}
		else if (brokenDeviceQRCode == null)
		{
			brokenDeviceQRCode = scannedQRCode;
			((TextView) findViewById(R.id.content)).setText(R.string.settings_device_replacement_scan_new);
		}
		else
		{
			replaceDevice(scannedQRCode);
		}
	}

	private void replaceDevice(String newDeviceQRCode)
	{
		UCFProgressDialog.getInstance().show(this);
		UCFCloudManager.getInstance(this).replaceDevice(brokenDeviceQRCode, newDeviceQRCode, new ICloudManagerListener() {
			@Override
			public void onReplaceDeviceResult(int retCode)
			{
				UCFProgressDialog.getInstance().dismiss();
				if (retCode == 0)
				{
					setContentView(R.layout.device_replacement_finalization);
					findViewById(R.id.confirm).setOnClickListener(v -> {
						setResult(RESULT_OK);
						finish();
					});
					return;
				}

				// The replacement starts again from the broken device's code. 22: a device not
				// found, 1014: a QR code not valid.
				brokenDeviceQRCode = null;
				((TextView) findViewById(R.id.content)).setText(R.string.settings_device_replacement_scan_broken);
				if (retCode == 22)
					displayMessage(getString(R.string.error) + " (" + getString(R.string.error_001) + ")");
				else
					displayMessage(getString(retCode == 1014 ? R.string.wizard_error_qrcode_not_valid : R.string.wizard_error_server_not_reachable));
			}
		});
	}

	private void displayMessage(String message)
	{
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.button_ok, null).create().show();
	}
}
