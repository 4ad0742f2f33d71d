package it.norbero.callforwarding_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFCustoms;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standins.devices.DeviceConfigurationEndpoint;

/**
 * Starts the app on this machine: Robolectric is the Android host and this launcher plays the
 * system's part. It starts the stand-ins with a small seed and points the settings at them, creates
 * the application and Main, starts the activities the app asks for, signs in through Login as the
 * user would, and prints the screen. Run with {@code mvn -q test-compile exec:java}.
 */
public class Start {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Request.aClass(Screen.class));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs in Robolectric's class loader; the base creates the application and the service it starts, and grants the permissions. */
    public static class Screen extends SignedInApp {

        @Test
        public void run() throws Exception {
            start(seed("\"Anna\"", "[]", "SER_1760_16", "[" + CALLING_STATION + ",{\"id\":\"c2\",\"name\":\"Porter\",\"call_type\":\"intercom\"}]",
                    "[{\"id\":\"a1\",\"type\":1,\"date_time\":1766000000,\"sender\":\"Flat 3\"}]",
                    "[{\"id\":\"m1\",\"caller\":\"Entrance\",\"date_time\":1766000000}]"));
            UCFCustoms.getInstance().setDeviceConfigurationServer(DeviceConfigurationEndpoint.start().url());
            System.out.println("cloud stand-in at " + cloud.url() + ", SIP server and devices stand-ins at " + devices.sipServerAddress());
            Activity top = Robolectric.buildActivity(Main.class).setup().get();
            System.out.println("started " + Main.class.getName());
            for (Intent next = nextStarted(); next != null; next = nextStarted()) {
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("started " + top.getClass().getName());
                if (top instanceof Login) {
                    submit((Login) top, "anna@example.org", "secret");
                }
            }
            System.out.println("== screen: " + top.getClass().getSimpleName());
            print(top.findViewById(android.R.id.content), "  ", false);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog: " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "  ", true);
            }
        }

        /** Lets the app work (the stand-ins answer from other threads) for up to 3 s; the next activity it started, or null. */
        private Intent nextStarted() {
            settle(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
            return shadowOf(app).getNextStartedActivity();
        }

        /** Prints the visible views (class, resource name, text); a dialog only with its texts. */
        private static void print(View view, String indent, boolean textsOnly) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            boolean hasText = view instanceof TextView && ((TextView) view).getText().length() > 0;
            if (hasText || !textsOnly) {
                System.out.println(indent + view.getClass().getSimpleName()
                        + (view.getId() != View.NO_ID ? " @" + view.getResources().getResourceEntryName(view.getId()) : "")
                        + (hasText ? " \"" + ((TextView) view).getText() + "\"" : "") + (view.isEnabled() ? "" : " (disabled)"));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), textsOnly ? indent : indent + "  ", textsOnly);
                }
            }
        }
    }
}
