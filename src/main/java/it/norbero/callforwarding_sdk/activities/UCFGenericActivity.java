/*
 * Colours the status bar once, on creation, and listens for registration changes from UCFManager
 * only between onResume and onPause, so a hidden screen gets no status changes. Both hooks check
 * isInstanciated first, so a screen shown while no manager exists skips the registration instead
 * of calling getInstance.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;

/**
 * Base of the app's screens. While resumed, the screen is registered with UCFManager as a
 * registration listener; subclasses override registrationChanged to follow the status.
 */
public class UCFGenericActivity extends Activity implements IRegistrationChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatusBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().addListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void registrationChanged(ERegistrationStatus status) {
    }

    public void updateStatusBar() {
        UCFUtils.setNotificationBarColor(this, R.color.colorPrimaryDark);
    }
}
