package it.norbero.callforwarding_sdk.compatibility;

import android.os.Build;

import java.util.Locale;

/**
 * What the device the app runs on allows.
 */
public class Compatibility {

    /**
     * True on a device whose model name says "Max", where the installer menus are hidden.
     */
    public static boolean isDeviceMax() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).contains("MAX");
    }
}
