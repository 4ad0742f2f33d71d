/*
 * Application entry point that adds nothing beyond the base application's own startup.
 */
package it.norbero.callforwarding_app;

import it.norbero.callforwarding_sdk.application.UCFBaseApplication;

public class ExtendedApplication extends UCFBaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
