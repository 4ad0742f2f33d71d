package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Base of the wizard pages. Each page records its step in wizard_page; a step maps to its page
 * class, InstallationMaintenance.CF_ACTIVTY_PREFIX + the step's page suffix. A step without a page
 * (unknown) maps to a name that no class has.
 */
public class CDeviceConfigurationWizardBase extends UCFGenericActivity
{
	private static final Map<EDviceConfigurationStep, String> pagesInfo = new HashMap<>();

	protected EDviceConfigurationStep wizard_page = EDviceConfigurationStep.unknown;

	/**
	 * Forgets the pages of an earlier wizard run; called by the first page.
	 */
	protected void initializeWiardPagesInfo()
	{
		pagesInfo.clear();
	}

	protected void setPageInfo(EDviceConfigurationStep step, String className)
	{
		wizard_page = step;
		pagesInfo.put(step, className);
	}

	protected String getClassNameByStep(EDviceConfigurationStep step)
	{
		String className = pagesInfo.get(step);
		if (className == null)
		{
			className = InstallationMaintenance.CF_ACTIVTY_PREFIX + step.getPage();
		}
		Log.d("[CDeviceConfigurationWizardBase] Page of step ", step, ": ", className);
		return className;
	}

	/**
	 * Opens the page of the device's step after this one; a step without a page is logged and this
	 * page stays.
	 */
	protected void startNextPage(Bundle params, int requestCode)
	{
		try
		{
			Intent i = new Intent();
			i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, params))));
			startActivityForResult(i, requestCode);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A RESULT_OK from a later page closes this one with RESULT_OK too, so the wizard unwinds.
	 */
	protected void finishOnResultOk(int resultCode)
	{
		if (resultCode == RESULT_OK)
		{
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
