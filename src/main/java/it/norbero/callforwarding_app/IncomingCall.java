package it.norbero.callforwarding_app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.views.Slider;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFInCallActivity;
import it.norbero.callforwarding_sdk.logger.Log;

/**
 * A device's call ringing: the caller's name, a slider to accept (which opens the call screen) and
 * one to refuse. It closes when the caller gives up.
 */
public class IncomingCall extends UCFInCallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        String callerName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        callerName = callerName.substring(0, Math.min(callerName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        ((TextView) findViewById(R.id.callerName)).setText(callerName);

        // A slider keeps triggering while held past its threshold: only the first counts.
        ((Slider) findViewById(R.id.accept)).setOnTriggerListener(() -> {
            if (isFinishing()) return;
            Log.d("[IncomingCall] call accepted");
            UCFCallManager.getInstance().acceptActiveCall();
            startActivity(new Intent(this, InCall.class));
            finish();
        });
        ((Slider) findViewById(R.id.reject)).setOnTriggerListener(() -> {
            if (isFinishing()) return;
            Log.d("[IncomingCall] call refused");
            UCFCallManager.getInstance().terminateActiveCall();
            finish();
        });

        UCFCallManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        UCFCallManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCallTerminated() {
        finish();
    }
}
