/*
 * First wizard page: lists the supported device models and starts the configuration wizard for the
 * model that is tapped. Each tap creates a new device object, stores it with
 * InstallationMaintenance.setDevice and asks it for the next wizard step. That step is turned into
 * an activity class name, loaded by name and started with request code 667. Six of the model
 * buttons are enabled only while the registration status is good; this is applied at creation and
 * on each registrationChanged callback. onResume triggers a login, and a RESULT_OK from later
 * steps closes this page with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice12050250;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1723_98;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_31;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1XXX_58A;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep1 extends CDeviceConfigurationWizardBase implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cf_wizard_step1);

		initializeWiardPagesInfo();
		setPageInfo(EDviceConfigurationStep.choice_of_device, getClass().getName());
		// For example, a class named ...deviceconfiguration.CFWizardStep1 gives
		// ...deviceconfiguration.CFWizardStep, the prefix shared with CFWizardStep10 and
		// CFWizardStep11.
		InstallationMaintenance.CF_ACTIVTY_PREFIX = getClass().getName().replace("Step1", "Step");
		
		init();
		
		((TextView) findViewById(R.id.content)).setText(getString(R.string.cf_content_step1));
		
		// Sets the buttons' enabled state right away from the current status, instead of waiting
		// for a registrationChanged call.
		updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());
	}
	
	/*************************************************************************************************/
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		UCFManager.loginNow();
	}
	
	/*************************************************************************************************/
	
	private void onDeviceSelected(UCFDevice devicetype)
	{
		// With no device, the default step is the QR code scan. Otherwise the device picks the
		// step that follows this page.
		EDviceConfigurationStep step = EDviceConfigurationStep.scan_qr_code; 
		
		if (devicetype != null)
		{
			step = devicetype.getnextWizardStep(wizard_page, null); 
		}

		// The device is stored before the next page starts, so that page can read it through
		// getDevice.
		InstallationMaintenance.setDevice(devicetype);
		
		Intent i = new Intent();
		
		try 
		{
			// If the step's class name cannot be loaded, the exception is only printed and the
			// user stays on this page.
			i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(step)));
			startActivityForResult(i, 667);
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	/******************************************************************************************/
	
	private void init()
	{
		findViewById(R.id.cfw_XXXX58_button).setOnClickListener(this);
		findViewById(R.id.cfw_1XXX58A_button).setOnClickListener(this);
		findViewById(R.id.cfw_108383_button).setOnClickListener(this);
		findViewById(R.id.cfw_7540X_button).setOnClickListener(this);
		findViewById(R.id.cfw_172398_button).setOnClickListener(this);
		findViewById(R.id.cfw_1760_15_16_18_19_button).setOnClickListener(this);
		findViewById(R.id.cfw_1760_31_32_33_button).setOnClickListener(this);
		
		// The 1083_83 button is shown only when that model has extended configuration enabled. The
		// 1760_15_16_18_19 button is always forced visible.
		findViewById(R.id.cfw_108383_button).setVisibility((new UCFDevice1083_83().extendedConfigurationEnabled()) ? View.VISIBLE : View.GONE);
		findViewById(R.id.cfw_1760_15_16_18_19_button).setVisibility(View.VISIBLE);
		
	}
	
	/*************************************************************************************************/
	
	private void updateRegistrationStatus(ERegistrationStatus status)
	{
		// A null status changes nothing, not even the button states.
		if (status == null)
			return;
		
		// Statuses other than the four listed leave Main.isRegistrationOk, which other screens
		// share, as it was before.
		switch(status)
		{
			case None :
			case Failed :
				Main.isRegistrationOk = false;
				break;
				
			case Ok :
			case IncomingDisabled :	
				Main.isRegistrationOk = true;
				break;
				
			default :
				break;
		}
		
		// The 1083_83 button is not in this list, so its enabled state does not follow
		// registration.
		findViewById(R.id.cfw_XXXX58_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1XXX58A_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_7540X_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_172398_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1760_15_16_18_19_button).setEnabled(Main.isRegistrationOk);
		findViewById(R.id.cfw_1760_31_32_33_button).setEnabled(Main.isRegistrationOk);
	}
	
	/*************************************************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK unwinds the wizard here. RESULT_FIRST_USER, which the menus accept,
		// leaves this page open.
		if (resultCode == RESULT_OK)
		{
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
	
	/*************************************************************************************************/
	
	@Override
	public void registrationChanged(ERegistrationStatus status)
	{
		updateRegistrationStatus(status);
	}
	
	/******************************************************************************************/
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.cfw_XXXX58_button)
		{
			onDeviceSelected(new UCFDeviceXXXX_58());
		}
		else if (id == R.id.cfw_1XXX58A_button)
		{
			onDeviceSelected(new UCFDevice1XXX_58A());
		}
		else if (id == R.id.cfw_108383_button)
		{
			onDeviceSelected(new UCFDevice1083_83());
		}
		else if (id == R.id.cfw_7540X_button)
		{
			// This is the only model whose device type is passed to the constructor explicitly.
			onDeviceSelected(new UCFDevice7540X(EDeviceType.CFW_7540X));
		}
		else if (id == R.id.cfw_172398_button)
		{
			onDeviceSelected(new UCFDevice1723_98());
		}
		else if (id == R.id.cfw_1760_15_16_18_19_button)
		{
			onDeviceSelected(new UCFDevice12050250());
		}
		else if (id == R.id.cfw_1760_31_32_33_button)
		{
			onDeviceSelected(new UCFDevice1760_31());
		}
	}
}
