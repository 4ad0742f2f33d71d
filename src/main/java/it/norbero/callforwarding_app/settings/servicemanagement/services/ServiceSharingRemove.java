/*
 * Confirms and removes one user's access to a shared service. The service, user id and full name
 * come from extras set by the sharing list, and the content text names both the service and the
 * user. After Yes in the confirmation dialog, removeSharing calls the cloud manager. On errorCode
 * 0 it shows a toast and finishes, and returning to the sharing list reloads it in that screen's
 * onResume. Any other code shows an error dialog and keeps this screen open.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class ServiceSharingRemove extends UCFQRCodeScanActivity {
    UCFService service;
    /**
     * Passed to removeServiceSharing together with the service id. It stays null if the screen was
     * opened without extras.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_sharing_remove);
        Bundle extras = getIntent().getExtras();
        // Defaults to empty so the formatted content still has a name argument when extras are
        // absent.
        String fullName = "";
        if (extras != null) {
            service = UCFServiceManager.getInstance().getServiceById(extras.getString("service_id"));
            userId = extras.getString("user_id");
            fullName = extras.getString("user_full_name");
        }
        ((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_sharing_remove), service.getName(), fullName));
        findViewById(R.id.remove_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForRemovingSharing();
            }
        });
    }

    private void askForRemovingSharing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_service_sharing_remove_message)
                .setCancelable(true)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> removeSharing())
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                });
        builder.create().show();
    }

    private void removeSharing() {
        // Clears any progress dialog still showing before a new one is shown for this request.
        UCFProgressDialog.getInstance().dismiss();
        UCFProgressDialog.getInstance().show(this);
        // The removal is keyed by service id and user id only; the device UID isn't sent here.
        UCFCloudManager.getInstance(this).removeServiceSharing(service.getId(), userId, new ICloudManagerListener() {
            @Override
            public void onRemoveServiceSharingResult(int errorCode) {
                Log.d("[ServiceSharingRemove] Remove channel sharing result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.to_operation_succeeded), Toast.LENGTH_LONG).show();
                    // finish() is posted with a 1 ms delay, so it runs after this callback has
                    // returned. The toast uses the application context, so it stays on screen
                    // after the activity closes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        finish();
                    }, 1);
                }
                else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    /**
     * The OK button only dismisses the dialog, so the user can retry from the same screen.
     */
    private void displayError(int resId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(resId).setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null).create();
        alertDialog.show();
    }
}
