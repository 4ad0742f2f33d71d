/*
 * Runs the screen of an active audio call. On creation it shows the active callee's name cut to
 * the display limit, wires the door, gate and hang-up buttons to onClick, registers with the call
 * manager and routes audio automatically. The registration made in onCreate is undone in
 * onDestroy, so call events stop reaching a destroyed screen. The screen closes when the call
 * ends, when the audio device asks to end the call, or when the user hangs up.
 */
package it.norbero.callforwarding_app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFInCallActivity;
import it.norbero.callforwarding_sdk.logger.Log;

/**
 * In-call screen of an audio call (intercom, emergency, or a device's call answered): callee name,
 * door, gate and hang up. It closes when the call ends.
 */
public class InCall extends UCFInCallActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        String calleeName = UCFCallManager.getInstance().getActiveCalleeDeviceName();
        // Keeps at most the display limit of characters; with a limit of 20, a 30-character name
        // keeps its first 20 and a 12-character name stays whole.
        calleeName = calleeName.substring(0, Math.min(calleeName.length(), UCFCustoms.getMaxDisplayNameLabelLength()));
        ((TextView) findViewById(R.id.calleeDeviceName)).setText(calleeName);

        findViewById(R.id.door).setOnClickListener(this);
        findViewById(R.id.gate).setOnClickListener(this);
        findViewById(R.id.hangUp).setOnClickListener(this);

        UCFCallManager.getInstance().addListener(this);
        UCFManager.getInstance().autoRouteAudio(this);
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

    @Override
    public void onAudioDeviceCommandChanged(EAudioDeviceCommand command) {
        // Only TERMINATE_CALL is acted on; any other command leaves the call and the screen as
        // they are.
        if (command == EAudioDeviceCommand.TERMINATE_CALL) {
            UCFCallManager.getInstance().terminateActiveCall();
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.hangUp) {
            Log.d("[InCall] HangUp button pressed");
            // Ends the active call as well as closing the screen; the door and gate buttons below
            // leave both open.
            UCFCallManager.getInstance().terminateActiveCall();
            finish();
        } else if (id == R.id.door) {
            UCFCallManager.getInstance().openDoor();
            Toast.makeText(getApplicationContext(), getString(R.string.incall_open_door_command_sent), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.gate) {
            UCFCallManager.getInstance().openGate();
            Toast.makeText(getApplicationContext(), getString(R.string.incall_open_gate_command_sent), Toast.LENGTH_SHORT).show();
        }
    }
}
