package it.norbero.callforwarding_sdk;

import android.app.Activity;

/**
 * Small helpers shared by the screens.
 */
public class UCFUtils {

    public static void setNotificationBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }

    /**
     * The last four hex digits of a MAC address, e.g. "00:11:22:33:44:55" gives "4455".
     */
    public static String getLastFourMacDigits(String mac) {
        if (mac == null) return "";
        String digits = mac.replace(":", "").replace("-", "").toUpperCase();
        return digits.substring(Math.max(0, digits.length() - 4));
    }
}
