/*
 * Checks Login against a seeded cloud: an empty or a wrong password leaves Login open with its own
 * error dialog and no stored account, while the right one finishes Login, stores the email and
 * starts a Main that stays open.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.UCFCustoms;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends SignedInApp {

    /**
     * Dismissing the alert makes the next login's dialog the latest one, and Login must still be
     * open before the message is returned.
     */
    private String errorOf(Login login) {
        AlertDialog dialog = shownAlert();
        dialog.dismiss();
        assertFalse(login.isFinishing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void emptyWrongAndRightPasswordEachGiveTheirResultAndMainStaysOpen() throws Exception {
        start(seed("\"Anna\"", "[]", "SER_1760_16", "[]", "[]", "[]"));
        assertEquals(app.getString(R.string.wizard_error_all_fields_must_be_filled), errorOf(login("anna@example.org", "")));
        assertEquals(app.getString(R.string.cf_wizard_error_invalid_username_or_pwd), errorOf(login("anna@example.org", "wrong")));
        assertFalse(UCFCustoms.getInstance().isCloudAccountStored());

        assertTrue(login("anna@example.org", "secret").isFinishing());
        assertEquals("anna@example.org", UCFCustoms.getInstance().getCloudAccountEmail());
        // Main is built from the intent Login started, then given up to 5000 ms for its intercom
        // view to appear.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idleUntil(() -> main.findViewById(R.id.intercom).getVisibility() == View.VISIBLE, 5000);
        assertFalse(main.isFinishing());
        // Once loaded, Main starts no further activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
