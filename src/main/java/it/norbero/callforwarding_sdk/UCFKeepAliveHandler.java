package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Screen state as the power manager reports it.
 */
public class UCFKeepAliveHandler {

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) UCFCustoms.getInstance().mContext.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }
}
