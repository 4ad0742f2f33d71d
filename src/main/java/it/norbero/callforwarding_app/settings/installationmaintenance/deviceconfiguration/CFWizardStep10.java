/*
 * Wizard page for choosing low, medium or high video quality, starting with the configured value
 * selected. Next writes the choice to UCFConfiguration and sets the alarm text to "unused" if the
 * current device asks for that. The device then picks the next step from a bundle that says
 * whether alarm detection is available. That step's class is loaded by name and started with
 * request code 681, and a RESULT_OK back closes this page with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

public class CFWizardStep10 extends CDeviceConfigurationWizardBase
{
	private RadioButton radioLow;
	private RadioButton radioMedium;
	private RadioButton radioHigh;

	/***************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step10);

		setPageInfo(EDviceConfigurationStep.select_video_quality, getClass().getName());
		
		init();
		
		((TextView) findViewById(R.id.content)).setText(Html.fromHtml(String.format(getString(R.string.cf_select_video_quality), "<i>", "</i>")));
		
		radioLow = (RadioButton) findViewById(R.id.radio_low);
		radioMedium = (RadioButton) findViewById(R.id.radio_medium);
		radioHigh = (RadioButton) findViewById(R.id.radio_high);
		
		// Any value other than HIGH or MEDIUM, including LOW, checks the low button, so exactly
		// one radio button starts out checked.
		switch (UCFConfiguration.getInstance().getVideoquality())
		{
		case HIGH :		radioHigh.setChecked(true);
						break;
						
		case MEDIUM :	radioMedium.setChecked(true);
						break;
						
		case LOW :		
		default :		radioLow.setChecked(true);
						break;
		}
	}

	/******************************************************************************************/
	
	private void init()
	{
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// If no radio button is checked, the stored video quality is left unchanged.
				if (radioLow.isChecked())
				{
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.LOW);
				}
				else if (radioMedium.isChecked())
				{
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.MEDIUM);
				}
				else if (radioHigh.isChecked())
				{
					UCFConfiguration.getInstance().setVideoquality(EVideoQuality.HIGH);
				}
				
				Intent i = new Intent();
				
				try 
				{
					// This relies on InstallationMaintenance already holding a device; with none,
					// this call throws.
					if (InstallationMaintenance.getDevice().unusedTextAlarmMessage())
					{
						UCFConfiguration.getInstance().setAlarm("unused");
					}
					
					Bundle bundle = new Bundle();
					// The availability flag is read after the possible setAlarm call and sent
					// under the key isAlarmDetectionAvailable for the device's next-step decision.
					bundle.putBoolean("isAlarmDetectionAvailable", UCFConfiguration.getInstance().isAlarmDetectionAvailable());
					
					i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(
							InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, bundle))));
					
					startActivityForResult(i, 681);
				} 
				catch (ClassNotFoundException e) 
				{
					// If the next step's class cannot be loaded, the quality has already been
					// saved, but the wizard stays on this page.
					e.printStackTrace();
				}
			}
		});
	}
	
	/*************************************************************************************************/
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK)
		{
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
