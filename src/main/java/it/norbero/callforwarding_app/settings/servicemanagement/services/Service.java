/*
 * Shows one service, found from the "service_id" extra, and lets the user rename it, open its
 * sharing screen or remove their relation to it. Rename and removal work the same way: they show
 * the shared progress dialog, call the cloud manager with a listener, and dismiss the dialog in
 * the callback before checking errorCode, where 0 means success. On success, a rename updates the
 * in-memory name and requests a fresh service list, while a removal drops the service from
 * UCFServiceManager and closes the screen. A non-zero code shows a server-unreachable error
 * dialog.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class Service extends UCFGenericActivity implements View.OnClickListener {
    /**
     * Looked up once in onCreate. Every action reads its id, name or device UID from it without
     * further checks.
     */
    UCFService service;
    EditText edtChannelName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);
        Bundle extras = getIntent().getExtras();
        // If the extras bundle is missing, the lookup uses an empty id. The result is then
        // dereferenced directly on the following lines.
        String serviceId = extras != null ? extras.getString("service_id") : "";
        service = UCFServiceManager.getInstance().getServiceById(serviceId);
        edtChannelName = findViewById(R.id.channel_name_edit);
        edtChannelName.setText(service.getName());
        // The sharing button always gets a listener, but for a service that isn't shareable it is
        // then disabled and relabelled. Its click therefore only reaches onClick for shareable
        // services.
        findViewById(R.id.rename_button).setOnClickListener(this);
        findViewById(R.id.sharing_button).setOnClickListener(this);
        findViewById(R.id.remove_button).setOnClickListener(this);
        ((TextView) findViewById(R.id.sharing_button)).setEnabled(service.isShareable());
        ((TextView) findViewById(R.id.sharing_button)).setText(service.isShareable() ?
                R.string.settings_service_sharing : R.string.settings_service_not_authorized_to_share);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.rename_button) {
            saveChannelName();
        } else if (viewId == R.id.sharing_button) {
            showChannelSharing();
        } else if (viewId == R.id.remove_button) {
            askForRemovingChannelRelation();
        }
    }

    private void saveChannelName() {
        // The name is trimmed first, so a name of only spaces counts as empty and is rejected
        // locally with no cloud call. For example, "  Door  " is sent as "Door".
        String channelName = edtChannelName.getText().toString().trim();
        if (channelName.isEmpty())
            displayError(R.string.wizard_error_channel_name_is_empty);
        else {
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(this).setServiceName(service.getId(), channelName, new ICloudManagerListener() {
                @Override
                public void onSetServiceNameResult(int errorCode) {
                    Log.d("[Service] Set channel relation name result ", errorCode);
                    UCFProgressDialog.getInstance().dismiss();

                    // The local name changes only after the server accepts it, so on a failure the
                    // stored name stays as it was. getServices is given a null listener, so this
                    // screen doesn't observe the refreshed list.
                    if (errorCode == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                        service.setName(channelName);
                        UCFCloudManager.getInstance(getApplicationContext()).getServices(null);
                    }
                    else
                        displayError(R.string.wizard_error_server_not_reachable);
                }
            });
        }
    }

    private void showChannelSharing() {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", service.getId());
        Intent intent = new Intent();
        intent.setClass(this, ServiceSharing.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 668);
    }

    private void askForRemovingChannelRelation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only Yes triggers removal. No, or cancelling the dialog, just closes it.
        builder.setMessage(R.string.settings_service_remove_message)
                .setCancelable(true)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> removeChannelRelation())
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                });
        builder.create().show();
    }

    private void removeChannelRelation() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).removePersonalService(service.getDeviceUID(), service.getId(), new ICloudManagerListener() {
            @Override
            public void onRemovePersonalServiceResult(int errorCode) {
                Log.d("[Service] Remove personal channel relation result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                // The service is removed from the local manager only after the server confirms.
                // finish() then closes the screen without setting a result.
                if (errorCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                    UCFServiceManager.getInstance().removeService(service.getId());
                    finish();
                }
                else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    /**
     * Used both for local validation errors and for server failures. The OK button only dismisses
     * the dialog.
     */
    private void displayError(int resId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(resId).setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null).create();
        alertDialog.show();
    }
}
