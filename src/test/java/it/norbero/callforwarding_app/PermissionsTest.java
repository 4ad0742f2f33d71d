/*
 * Checks that Permissions requests only the missing permissions on first start, and only once. The
 * granted state is tracked apart from the request: a refusal closes the screen and stops later
 * requests, but still leaves the permissions missing.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsTest {

    @Test
    public void firstStartAsksForTheMissingPermissionsOnceAndTellsWhetherAllAreGranted() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Camera and Bluetooth connect are granted beforehand, so a request is still needed for
        // the others.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(Permissions.isRequestNeeded(app));

        Permissions screen = Robolectric.buildActivity(Permissions.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the three missing permissions are requested, in this order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertFalse(screen.isFinishing());

        // Refused: the screen closes, is not asked for again, and the permissions stay missing.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the refusal the screen finishes and isRequestNeeded turns false, although the
        // permissions are still missing.
        assertTrue(screen.isFinishing());
        assertFalse(Permissions.isRequestNeeded(app));
        assertFalse(Permissions.allPermissionsGranted(app));

        // Granting the three requested permissions, on top of the two granted earlier, is enough
        // for allPermissionsGranted to be true.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        assertTrue(Permissions.allPermissionsGranted(app));
    }
}
