/*
 * Checks UCFCloudManager against the cloud seeded by start(SEED): the result code and state after
 * each login, the signed-in user with its stored account, and the services loaded after login
 * together with the notification for unreachable devices.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import org.junit.Before;
import org.junit.Test;

public class UCFCloudManagerTest extends SignedInApp {

    private UCFCloudManager cloudManager;

    @Before
    public void setUp() {
        start(SEED);
        cloudManager = UCFCloudManager.getInstance(app);
    }

    @Test
    public void loginGate() {
        // A wrong password yields 22 and leaves no login and no stored account.
        assertEquals(22, cloudLogin("anna@example.org", "wrong"));
        assertFalse(UCFCloudManager.isLoggedIn());
        assertFalse(UCFCustoms.getInstance().isCloudAccountStored());

        assertEquals(0, cloudLogin("anna@example.org", "secret"));
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals("Anna Rossi", cloudManager.getCurrentUser().getFullName());
        assertEquals("app-u1", cloudManager.getAppSipCredentials().getUsername());
        assertTrue(UCFCustoms.getInstance().isCloudAccountStored());

        // Bruno's login returns 0 yet leaves the manager logged out, with the privacy statement
        // still not accepted.
        assertEquals(0, cloudLogin("bruno@example.org", "pw2"));
        assertFalse(UCFCloudManager.isLoggedIn());
        assertEquals("[privacy]", cloudManager.getNotAcceptedGdprStms().toString());
    }

    @Test
    public void servicesComeWithTheirDevicesAndTheUnreachableOnesAreNotified() {
        loginAnna();
        getServices();
        UCFServiceManager services = UCFServiceManager.getInstance();
        // The test expects three services, each with its device; s1's outgoing SIP username is
        // expected to be dev-UID1, the prefix dev- plus its UID.
        assertEquals(3, services.getAllServices().size());
        assertEquals(EDeviceType.CFW_1760_16, services.getServiceById("s1").getDevice().getDeviceType());
        assertEquals("dev-UID1", services.getServiceById("s1").getOutSipCredentials().getUsername());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first posted notification, whose content intent carries the unreachable
        // devices as a string list extra, here only Gate.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("[Gate]", intent.getStringArrayListExtra("unreachable_devices").toString());
    }
}
