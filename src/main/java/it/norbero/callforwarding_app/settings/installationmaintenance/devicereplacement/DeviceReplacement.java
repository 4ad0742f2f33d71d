package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Device replacement screen: it opens with its layout.
 */
public class DeviceReplacement extends UCFGenericActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_replacement);
	}
}
