package it.norbero.callforwarding_app.settings.servicemanagement.sipid;

import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Shows the app's SIP id, the user name of the SIP account the cloud gave at login.
 */
public class SipId extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_id);

        UCFSipCredentials credentials = UCFCloudManager.getInstance(this).getAppSipCredentials();
        if (credentials != null) {
            ((TextView) findViewById(R.id.current_sip_id)).setText(credentials.getUsername());
        }
    }
}
