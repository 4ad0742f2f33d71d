/*
 * Prefills the e-mail from UCFCustoms, requires both fields, and sends them to
 * UCFCloudManager.login with a progress dialog shown until the callback. On success, onLoggedIn
 * reads the cloud manager's state after the login to pick the next page, starts it in a new task
 * and finishes this one. On failure an error dialog is shown and the page stays open.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Signs in to the cloud with e-mail and password. The cloud manager stores the account. A user
 * with GDPR statements to accept or without a name goes on to Register, any other to Main.
 */
public class Login extends UCFGenericActivity {

    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        email.setText(UCFCustoms.getInstance().getCloudAccountEmail());

        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        // Only the e-mail is trimmed; the password is sent as typed, spaces included.
        String mail = email.getText().toString().trim();
        String pwd = password.getText().toString();
        if (mail.isEmpty() || pwd.isEmpty()) {
            displayError(R.string.wizard_error_all_fields_must_be_filled);
            return;
        }

        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).login(mail, pwd, new ICloudManagerListener() {
            @Override
            public void onLoginResult(int retCode) {
                UCFProgressDialog.getInstance().dismiss();
                Log.d("[Login] Login result: ", retCode);
                // Zero is the only success code; the progress dialog is dismissed before either
                // branch.
                if (retCode == 0) {
                    onLoggedIn();
                } else {
                    // A negative code means the cloud gave no answer.
                    displayError(retCode < 0 ? R.string.wizard_error_server_not_reachable : R.string.cf_wizard_error_invalid_username_or_pwd);
                }
            }
        });
    }

    private void onLoggedIn() {
        UCFCloudManager cloudManager = UCFCloudManager.getInstance(this);
        Class<?> next;
        // Register is chosen when any GDPR statement is still unaccepted or the user has no name
        // defined.
        if (!cloudManager.getNotAcceptedGdprStms().isEmpty() || !cloudManager.getCurrentUser().isNameDefined()) {
            next = Register.class;
        } else {
            // Services are fetched only on the way to Main, with no listener; Register does the
            // same once it completes.
            cloudManager.getServices(null);
            next = Main.class;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from this activity.
        startActivity(new Intent(getApplicationContext(), next).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void displayError(int messageId) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(messageId).setPositiveButton(R.string.button_ok, null).show();
    }
}
