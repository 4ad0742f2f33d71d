/*
 * Runs at each process start. It creates the UCFCustoms and UCFManager singletons, then reads the
 * stored installer data from UCFCustoms and hands it to UCFDeviceTestManager, and finally starts
 * UCFAppService. UCFCustoms must come first because the installer data is read from it.
 */
package it.norbero.callforwarding_sdk.application;

import android.app.Application;
import android.content.Intent;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

/**
 * Sets the SDK up when the app starts: settings, SIP manager, the installer data stored before a
 * restart, and the background service.
 */
public class UCFBaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        UCFCustoms.createInstance(this);
        UCFManager.createInstance(this);

        UCFDeviceInstallerData deviceInstallerData = UCFCustoms.getInstance().getDeviceInstallerData();
        // Null when nothing was stored; in that case the test manager is left untouched.
        if (deviceInstallerData != null) {
            Log.d("[UCFBaseApplication] Restoring installer data of device ", deviceInstallerData.getDeviceUID());
            UCFDeviceTestManager.getInstance().setDeviceInstallerData(deviceInstallerData);
        }

        // Started last, once the singletons already exist.
        startService(new Intent(this, UCFAppService.class));
    }
}
