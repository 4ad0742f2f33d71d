/*
 * Reports whether a Bluetooth headset is currently connected, through a lazily created singleton
 * that reads the adapter from the context held by UCFCustoms.
 */
package it.norbero.callforwarding_sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Bluetooth headset availability.
 */
public class UCFBluetoothManager {

    private static UCFBluetoothManager instance = null;

    public static synchronized UCFBluetoothManager getInstance() {
        if (instance == null) instance = new UCFBluetoothManager();
        return instance;
    }

    /**
     * True when a headset profile device is connected.
     */
    public boolean isBluetoothHeadsetAvailable() {
        BluetoothManager manager = (BluetoothManager) UCFCustoms.getInstance().mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service or no adapter, the result is false.
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // getProfileConnectionState can throw SecurityException when the Bluetooth permission is
        // not granted; that case also reports false instead of failing.
        try {
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Log.w("[UCFBluetoothManager] Bluetooth permission missing");
            return false;
        }
    }
}
