package it.norbero.callforwarding_sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class UIThreadDispatcher {

    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
