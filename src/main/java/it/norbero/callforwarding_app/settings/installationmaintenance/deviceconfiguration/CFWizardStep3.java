/*
 * Asks for a device installation name, prefilled from the "device_installation_name" extra that
 * CFWizardStep2 supplies. On next, the trimmed name is checked for emptiness and validity. It is
 * then sent to the cloud with the device UID from UCFDeviceTestManager. On result 0 the name is
 * also stored in UCFDeviceTestManager and on the shared device before the next wizard page opens;
 * any other result shows a server-not-reachable dialog. A RESULT_OK from a later page finishes
 * this page with RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class CFWizardStep3 extends CDeviceConfigurationWizardBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step3);
        setPageInfo(EDviceConfigurationStep.enter_device_installation_name, this.getClass().getName());

        // Extras and the name may both be missing, in which case the field keeps its layout
        // default.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String deviceInstallationName = bundle.getString("device_installation_name");
            if(deviceInstallationName != null){
                EditText deviceNameEditText = findViewById(R.id.deviceinstallationname_edit);
                deviceNameEditText.setText(deviceInstallationName);
            }
        }

        init();
    }

    private void init() {
        Button nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(view -> {
            EditText deviceNameEditText = findViewById(R.id.deviceinstallationname_edit);
            // Trimming makes a name made only of spaces count as empty.
            final String deviceInstallationName = deviceNameEditText.getText().toString().trim();

            // Checked before validity so an empty field gets its own longer message instead of the
            // generic invalid-name one.
            if(deviceInstallationName.equals("")){
                Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
                return;
            }

            if(!UCFConfiguration.isDeviceNameValid(deviceInstallationName)){
                Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_devicename), Toast.LENGTH_SHORT).show();
                return;
            }

            // The progress dialog stays up until the cloud callback, which dismisses it whatever
            // the result.
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(getApplicationContext()).setDeviceInstallationName(UCFDeviceTestManager.getInstance().getDeviceUID(), deviceInstallationName, new ICloudManagerListener() {
                @Override
                public void onSetDeviceInstallationNameResult(int ret) {
                    Log.d("[CFWizardStep3] Set device installation name result ", ret);
                    UCFProgressDialog.getInstance().dismiss();

                    // 0 means the cloud accepted the name; only then is it stored locally and the
                    // wizard advanced.
                    if(ret == 0){
                        UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                        if(InstallationMaintenance.getDevice() != null)
                            InstallationMaintenance.getDevice().setDeviceInstallationName(deviceInstallationName);

                        Intent intent = new Intent();
                        try {
                            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                            // The request code is not checked on return; any RESULT_OK finishes
                            // this page.
                            startActivityForResult(intent, 677);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        });
    }

    /**
     * Error dialogs use the generic error string as their title.
     */
    private void displayError(int message){
        displayMessage(R.string.error, message);
    }

    private void displayMessage(int message){
        displayMessage(R.string.app_name, message);
    }

    /**
     * Not cancelable, so the user must press OK; the null listener just lets OK dismiss the
     * dialog.
     */
    private void displayMessage(int title, int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(getString(title));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards completion of later steps upward, so the whole wizard closes once the last page
        // reports RESULT_OK.
        if(resultCode == Activity.RESULT_OK){
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }
}
