package it.norbero.callforwarding_app.settings.appconfiguration;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;

/**
 * The user's name tag, which Main sends to the devices, and whether incoming calls are accepted.
 * Saving closes this screen with RESULT_OK, so Settings closes too and Main applies the change.
 */
public class AppConfiguration extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_configuration);

        EditText edtNameTag = findViewById(R.id.name_tag_edit_1);
        CompoundButton swIncoming = findViewById(R.id.accept);
        edtNameTag.setText(UCFConfiguration.getInstance().getName());
        swIncoming.setChecked(UCFCustoms.getInstance().isIncomingEnabled());

        findViewById(R.id.save).setOnClickListener(v -> {
            Log.d("[AppConfiguration] Saving name tag and incoming calls ", swIncoming.isChecked());
            UCFConfiguration.getInstance().setName(edtNameTag.getText().toString().trim());
            UCFCustoms.getInstance().setIncomingEnabled(swIncoming.isChecked());
            Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        });
    }
}
