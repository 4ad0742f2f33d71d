package it.norbero.callforwarding_app;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Hidden screen, opened by holding Main's settings button.
 */
public class Command extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command);
    }
}
