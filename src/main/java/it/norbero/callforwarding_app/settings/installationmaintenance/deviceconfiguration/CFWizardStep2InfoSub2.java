/*
 * Second information page, shaped like the first. Its text depends on the shared device's type,
 * and the next button opens the step the device reports after info_sub2. RESULT_OK from any child
 * page ends this page with RESULT_OK, so a finished wizard unwinds back through every earlier
 * page.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep2InfoSub2 extends CDeviceConfigurationWizardBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2_info_sub2);
        setPageInfo(EDviceConfigurationStep.info_sub2, this.getClass().getName());

        // CFW_1760_16 and CFW_1760_31 each get their own sub2 text, and other types keep the
        // layout default. This reads the shared device without a null check, so it must exist when
        // this page opens.
        if(InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_16){
            TextView tv = (TextView)findViewById(R.id.content);
            tv.setText(R.string.cf_content_step2_info_1760_1X_sub2);
        } else if(InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_31){
            TextView tv = (TextView)findViewById(R.id.content);
            tv.setText(R.string.cf_content_step2_info_1760_31_sub2);
        }

        init();
    }

    private void init() {
        Button nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    // Page order is decided by the device's getnextWizardStep for the info_sub2
                    // step, not fixed here. The reflected class load only logs a failure.
                    intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                    startActivityForResult(intent, 669);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code counts. Only RESULT_OK is forwarded, and other results leave this page
        // open so the user can go on again.
        if(resultCode == Activity.RESULT_OK){
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }
}
