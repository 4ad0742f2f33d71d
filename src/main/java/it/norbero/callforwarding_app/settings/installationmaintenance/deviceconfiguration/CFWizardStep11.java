/*
 * Wizard page for the alarm trigger text. It shows the configured text and, on Next, validates the
 * edited value before saving it to UCFConfiguration. The current device chooses the next step,
 * whose class is loaded by name and started with request code 682. A RESULT_OK back closes this
 * page with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;

public class CFWizardStep11 extends CDeviceConfigurationWizardBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step11);
		setPageInfo(EDviceConfigurationStep.alarm_trigger_message, getClass().getName());
		init();
		
		((EditText) findViewById(R.id.alarm_textname_edit)).setText(UCFConfiguration.getInstance().getAlarm());
	}
	
	/******************************************************************************************/
	
	private void init()
	{
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String alarm = ((EditText) findViewById(R.id.alarm_textname_edit)).getText().toString();
				
				// An empty text and a text rejected by isAlarmNameValid each show a short toast
				// and return, so nothing is saved and the wizard does not advance. Text made only
				// of spaces is not empty for this check.
				if (alarm.equals("")) 
				{
					Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_alarmtext), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (! UCFConfiguration.isAlarmNameValid(alarm))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_alarmtext), Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					UCFConfiguration.getInstance().setAlarm(alarm);
				}
				
				Intent i = new Intent();
				
				try 
				{
					// Unlike step 10, no bundle is passed to the device's next-step choice.
					i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
					startActivityForResult(i, 682);
				} 
				catch (ClassNotFoundException e) 
				{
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
