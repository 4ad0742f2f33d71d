package it.norbero.callforwarding_app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks once for the runtime permissions the app uses (camera for QR codes, microphone and phone
 * state for calls, Bluetooth headsets, notifications) and closes when they are answered. After
 * that, Main only tells the user when some are still refused.
 */
public class Permissions extends UCFGenericActivity {

    private static final String PREF_PERMISSIONS_REQUESTED = "permissions_requested";
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * True when a permission is missing and the user has not been asked yet.
     */
    public static boolean isRequestNeeded(Context context) {
        return !allPermissionsGranted(context)
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PERMISSIONS_REQUESTED, false);
    }

    public static boolean allPermissionsGranted(Context context) {
        return getMissingPermissions(context).isEmpty();
    }

    private static List<String> getMissingPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> missing = getMissingPermissions(this);
        if (missing.isEmpty()) {
            finish();
            return;
        }

        // Stored before asking, so the request is made only once even if the screen is left
        // without an answer.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_PERMISSIONS_REQUESTED, true).apply();
        requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("[Permissions] Permissions answered, all granted: ", allPermissionsGranted(this));
        finish();
    }
}
