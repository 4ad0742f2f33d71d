package it.norbero.callforwarding_sdk.logger;

/**
 * SDK logger: every value passed is appended, in order, to one message written to android.util.Log
 * under a single tag.
 */
public final class Log {

    public static final String TAG = "CallForwarding";

    private Log() {
    }

    public static void d(Object... values) {
        android.util.Log.d(TAG, join(values));
    }

    public static void i(Object... values) {
        android.util.Log.i(TAG, join(values));
    }

    public static void w(Object... values) {
        android.util.Log.w(TAG, join(values));
    }

    public static void e(Object... values) {
        android.util.Log.e(TAG, join(values));
    }

    private static String join(Object... values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
