/*
 * Reads the current user from UCFCloudManager once in onCreate and fills the name and e-mail
 * labels; nothing refreshes them while the page stays open.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Shows the signed-in user's name and e-mail.
 */
public class UserAccount extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);

        UCFCloudUser user = UCFCloudManager.getInstance(this).getCurrentUser();
        // With no signed-in user, the labels keep the text set in the layout.
        if (user != null) {
            ((TextView) findViewById(R.id.tv_name)).setText(user.getFullName());
            ((TextView) findViewById(R.id.tv_email)).setText(user.getEmail());
        }
    }
}
