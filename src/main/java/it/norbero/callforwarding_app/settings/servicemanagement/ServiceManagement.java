/*
 * Shows a menu with a SIP id entry and, when Compatibility.isDeviceMax() is false, a device
 * channels entry. Tapping either one opens the matching child screen for a result. When a child
 * returns RESULT_OK or RESULT_FIRST_USER, this screen reports RESULT_OK to its own caller and
 * finishes, so a success further down also closes this level.
 */
package it.norbero.callforwarding_app.settings.servicemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.servicemanagement.services.Services;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;

public class ServiceManagement extends UCFGenericActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_management);
        findViewById(R.id.sip_id).setOnClickListener(this);
        // The channels entry and its info text are made visible only in this branch, and its click
        // listener is attached only here. On other devices the entry can never reach onClick.
        if (!Compatibility.isDeviceMax()) {
            findViewById(R.id.device_channels).setVisibility(View.VISIBLE);
            findViewById(R.id.device_channels).setOnClickListener(this);
            findViewById(R.id.device_channels_info).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two views given this listener in onCreate reach this method, so one of the two
        // branches below always sets the target class.
        Intent intent = new Intent();
        int viewId = view.getId();
        if (viewId == R.id.sip_id) {
            intent.setClass(this, SipId.class);
        } else if (viewId == R.id.device_channels) {
            intent.setClass(this, Services.class);
        }
        // Both children use the same request code, and onActivityResult ignores requestCode, so
        // their results are told apart only by resultCode.
        startActivityForResult(intent, 668);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either RESULT_OK or RESULT_FIRST_USER from a child closes this screen and reports
        // RESULT_OK upward. Any other result code keeps it open.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
