/*
 * Prefills name and surname from the current cloud user and shows the pending GDPR statements
 * joined one per line. complete checks the name, then the surname, then the acceptance box,
 * stopping at the first failure, and sends the trimmed names to completeRegistration. On code 0 it
 * fetches the services and opens Main in a new task; otherwise the page stays open with a server
 * error.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.List;

/**
 * Completes the signed-in user's profile (name, surname) and accepts the GDPR statements still
 * pending, then opens Main.
 */
public class Register extends UCFGenericActivity {

    private EditText name, surname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        // With no current user, the fields start empty.
        UCFCloudUser user = UCFCloudManager.getInstance(this).getCurrentUser();
        if (user != null) {
            name.setText(user.getName());
            surname.setText(user.getSurname());
        }

        // The terms block shows only while statements are pending.
        List<String> statements = UCFCloudManager.getInstance(this).getNotAcceptedGdprStms();
        findViewById(R.id.ly_gdpr_statements).setVisibility(statements.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tv_content)).setText(TextUtils.join("\n", statements));

        findViewById(R.id.finish).setOnClickListener(v -> complete());
    }

    private void complete() {
        String n = name.getText().toString().trim();
        String s = surname.getText().toString().trim();
        if (n.isEmpty()) {
            displayError(R.string.cf_alert_empty_user_name);
            return;
        }
        if (s.isEmpty()) {
            displayError(R.string.cf_alert_empty_user_surname);
            return;
        }
        // The pending statements are read again at tap time rather than reused from onCreate; the
        // acceptance box counts only while some are pending.
        if (!UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().isEmpty() && !((CheckBox) findViewById(R.id.accept_terms)).isChecked()) {
            displayError(R.string.wizard_error_mandatory_terms_not_accepted);
            return;
        }

        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).completeRegistration(n, s, new ICloudManagerListener() {
            @Override
            public void onCompleteRegistrationResult(int retCode) {
                UCFProgressDialog.getInstance().dismiss();
                Log.d("[Register] Registration result: ", retCode);
                if (retCode == 0) {
                    // Services are requested without a listener before Main opens, as Login does.
                    UCFCloudManager.getInstance(Register.this).getServices(null);
                    // The application context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    startActivity(new Intent(getApplicationContext(), Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    // Every non-zero code, negative or not, shows the same server error.
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    private void displayError(int messageId) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(messageId).setPositiveButton(R.string.button_ok, null).show();
    }
}
