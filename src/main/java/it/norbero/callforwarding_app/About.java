/*
 * Fills the about screen's title with the app name, and its version line with the build's version
 * name formatted into the version string resource.
 */
package it.norbero.callforwarding_app;

import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Shows the app's name and version.
 */
public class About extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.title)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.version), BuildConfig.VERSION_NAME));
    }
}
