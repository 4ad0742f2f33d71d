/*
 * Lists the users a service is shared with, up to three, and lets the user add another one through
 * a sharing QR code or pick one to remove. Each onResume posts a fetch of the sharing users. The
 * callback stores the list and posts updateSharingUsers, which sorts the list by full name, fills
 * the fixed rows tv_shared1 to tv_shared3 and hides the unused ones. Row clicks and the add button
 * both work from sharingUsers as last loaded, so row N maps to index N-1 of the sorted list. Once
 * three users are present, adding is refused with a warning.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceSharing extends UCFQRCodeScanActivity implements View.OnClickListener {
    private UCFService service;
    /**
     * Starts empty so the add button's size check works before the first fetch returns. Later it
     * is replaced by the server list and sorted in place.
     */
    private List<UCFCloudUser> sharingUsers = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_sharing);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            service = UCFServiceManager.getInstance().getServiceById(extras.getString("service_id"));
        }
        findViewById(R.id.tv_shared1).setOnClickListener(this);
        findViewById(R.id.tv_shared2).setOnClickListener(this);
        findViewById(R.id.tv_shared3).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(v -> {
            // The limit of three matches the three row views. With 2 users the token screen opens;
            // with 3 users a warning is shown instead.
            if (sharingUsers.size()<3)
                generateAndShowQRCode();
            else
                displayWarning(R.string.dg_error_max_sharing_reached);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume reloads the list after returning from the token or remove
        // screen. The 1 ms post makes the fetch run after onResume has returned rather than inside
        // it.
        new Handler(Looper.getMainLooper()).postDelayed(this::getSharingUsers, 1);
    }

    @Override
    public void onClick(View view) {
        // Each row reads the user at the same position that updateSharingUsers used to fill it,
        // because the list was sorted in place.
        Bundle bundle = new Bundle();
        bundle.putString("service_id", service.getId());
        int viewId = view.getId();
        if (viewId == R.id.tv_shared1) {
            bundle.putString("user_id", sharingUsers.get(0).getId());
            bundle.putString("user_full_name", sharingUsers.get(0).getFullName());
        } else if (viewId == R.id.tv_shared2) {
            bundle.putString("user_id", sharingUsers.get(1).getId());
            bundle.putString("user_full_name", sharingUsers.get(1).getFullName());
        } else if (viewId == R.id.tv_shared3) {
            bundle.putString("user_id", sharingUsers.get(2).getId());
            bundle.putString("user_full_name", sharingUsers.get(2).getFullName());
        }
        Intent intent = new Intent();
        intent.setClass(this, ServiceSharingRemove.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 668);
    }

    private void getSharingUsers() {
        // Clears any progress dialog still showing from an earlier call before a new one is shown.
        UCFProgressDialog.getInstance().dismiss();
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).getServiceSharingUsers(service.getDeviceUID(), service.getId(), new ICloudManagerListener() {
            @Override
            public void onGetServiceSharingUsersResult(int errorCode, List<UCFCloudUser> userList) {
                Log.d("[ServiceSharing] Get channel sharing users result ", errorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    // The server list replaces the local one. On a failure, the previous list and
                    // rows stay unchanged.
                    sharingUsers = userList;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        updateSharingUsers();
                    }, 1);
                }
                else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    private void generateAndShowQRCode() {
        Bundle bundle = new Bundle();
        bundle.putString("service_id", service.getId());
        // The token screen receives the device type as a string and the current count, so it can
        // state how many of the three slots remain; for example, 1 user gives 2.
        bundle.putString("service_device_type", service.getDevice().getDeviceType().toString());
        bundle.putInt("sharing_users_size", sharingUsers.size());
        Intent intent = new Intent();
        intent.setClass(this, ServiceSharingToken.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 668);
    }

    private void updateSharingUsers() {
        if (sharingUsers.isEmpty())
            ((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_not_shared_yet_title), service.getName()));
        else
            ((TextView) findViewById(R.id.content)).setText(String.format(getString(R.string.settings_service_sharing_title), service.getName()));
        int idx = 1;
        // Sorting changes sharingUsers itself, which keeps onClick's indexes in line with the row
        // order. The comparator calls compareTo on each full name, so names must be non-null.
        Collections.sort(sharingUsers, (u1, u2) -> u1.getFullName().compareTo(u2.getFullName()));
        for (UCFCloudUser user : sharingUsers) {
            if (idx>3) break;
            // Row views are found by building the id name, so idx 1 to 3 maps to tv_shared1 to
            // tv_shared3. The null check skips any row the layout doesn't contain.
            TextView sharedTxtView = findViewById(getResources().
                    getIdentifier("tv_shared" + idx,"id", getPackageName()));
            if (sharedTxtView!=null) {
                sharedTxtView.setText(user.getFullName());
                sharedTxtView.setVisibility(View.VISIBLE);
            }
            idx++;
        }
        // Here idx is one past the last filled row. With 1 user, rows 2 and 3 are hidden; with 3
        // users, this loop doesn't run.
        for (int i = idx; i <=3; i++) {
            TextView sharedTxtView = findViewById(getResources().
                    getIdentifier("tv_shared"+i,"id", getPackageName()));
            if (sharedTxtView!=null) sharedTxtView.setVisibility(View.GONE);
        }
    }

    /**
     * Differs from displayError only in its warning title.
     */
    private void displayWarning(int resId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(resId).setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.button_ok, null).create();
        alertDialog.show();
    }

    private void displayError(int resId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(resId).setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null).create();
        alertDialog.show();
    }
}
