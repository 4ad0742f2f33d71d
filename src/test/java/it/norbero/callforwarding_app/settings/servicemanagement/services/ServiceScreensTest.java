/*
 * Exercises the service screens against a seeded cloud: the Services list, the Service detail with
 * rename and remove, the ServiceSharing list, ServiceSharingRemove and the QR image of
 * ServiceSharingToken. Before each test the base signs in with SHARING_SEED, whose owners and
 * share lists fix every count the assertions use. Screens are opened with extras, and outcomes are
 * read from started intents, alert dialogs, toasts and UCFServiceManager, which getServices()
 * refreshes from the cloud. Asynchronous work is waited on with await.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.SignedInApp;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

public class ServiceScreensTest extends SignedInApp {

    /**
     * Five users, one device and four services on channels 1 to 4. u1 owns s1 (shared with u3 and
     * u2, listed in that order), s2 (shared with three users) and s4 (shared with nobody); s3
     * belongs to u5 and is shared with u1. Only u1 has a password and SIP account.
     */
    private static final String SHARING_SEED = """
        {"users":[{"id":"u1","email":"anna@example.org","password":"secret","name":"Anna","surname":"Rossi","sip":{"username":"app-u1","password":"pw1"}},
          {"id":"u2","email":"b@example.org","name":"Bruno","surname":"Verdi"},{"id":"u3","email":"c@example.org","name":"Carla","surname":"Neri"},
          {"id":"u4","email":"d@example.org","name":"Dario"},{"id":"u5","email":"e@example.org","name":"Ezio"}],
         "devices":[{"uid":"UID1","type":"1760/16","name":"Via Roma 1","sip_username":"dev-UID1","sip_password":"pw"}],
         "services":[{"id":"s1","name":"Home","type":"SER_1760_16","device_uid":"UID1","channel":1,"owner":"u1","shared_with":["u3","u2"],"shareable":true},
          {"id":"s2","name":"Office","type":"SER_1760_16","device_uid":"UID1","channel":2,"owner":"u1","shared_with":["u2","u3","u4"],"shareable":true},
          {"id":"s3","name":"Lake","type":"SER_1760_16","device_uid":"UID1","channel":3,"owner":"u5","shared_with":["u1"],"shareable":true},
          {"id":"s4","name":"Garage","type":"SER_1760_16","device_uid":"UID1","channel":4,"owner":"u1","shared_with":[],"shareable":true}]}""";

    @Before
    public void signIn() {
        // Runs before each test, so every test starts signed in on a freshly seeded cloud.
        signIn(SHARING_SEED);
    }

    private static Intent next(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns and gives null when
        // none is left, so each call sees a new start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void confirm() {
        // Taps the positive button of the most recent alert dialog, which is how the remove
        // confirmations are accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String decode(ImageView image) {
        try {
            // If the drawable isn't a BitmapDrawable, the cast throws and the catch returns null.
            Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // One ARGB int per pixel, filled row by row with stride equal to the width.
            int[] px = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            // ZXing throws when no QR code is found; since that turns into null, callers can poll
            // until the image holds a readable code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void servicesOpenServiceWhichRenamesInTheCloud() throws Exception {
        Services services = open(Services.class);
        RecyclerView list = services.findViewById(R.id.rv_service);
        // Four rows, one per seeded service; the first row is s1, as its name check below
        // confirms.
        assertEquals(4, list.getChildCount());
        list.getChildAt(0).performClick();
        Service service = Robolectric.buildActivity(Service.class, next(services)).setup().get();
        EditText name = service.findViewById(R.id.channel_name_edit);
        assertEquals("Home", name.getText().toString());
        // The toast count is taken first so the next assert can prove the blank name showed a
        // dialog and no toast.
        int toasts = ShadowToast.shownToastCount();
        name.setText("   ");
        service.findViewById(R.id.rename_button).performClick();
        assertEquals(service.getString(R.string.wizard_error_channel_name_is_empty), dialogMessage());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Surrounding spaces are trimmed: " Casa " is stored as "Casa".
        name.setText(" Casa ");
        service.findViewById(R.id.rename_button).performClick();
        await(() -> ShadowToast.shownToastCount() > toasts);
        // Services are fetched again so the new name is checked as the cloud returns it.
        getServices();
        assertEquals("Casa", UCFServiceManager.getInstance().getServiceById("s1").getName());
    }

    @Test
    public void aServiceTheCloudRefusesShowsTheServerErrorOnRenameAndRemove() throws Exception {
        // A service that exists only locally, on channel 9; its id, SER_1760_16_UID1_9, is the
        // type, the uid and the channel joined by underscores.
        UCFServiceManager.getInstance().addOrReplaceService(new UCFService("1760/16", "Local", UCFService.Type.SER_1760_16,
                "Via Roma 1", null, "UID1", 9, 9, null, null, null, false));
        Service service = open(Service.class, "service_id", "SER_1760_16_UID1_9");
        String error = service.getString(R.string.wizard_error_server_not_reachable);
        service.findViewById(R.id.rename_button).performClick();
        await(() -> error.equals(dialogMessage()));
        // The rename error is dismissed so the wait after remove sees the dialog that removal
        // brings.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        service.findViewById(R.id.remove_button).performClick();
        confirm();
        await(() -> error.equals(dialogMessage()));
        // A failed remove keeps the screen open and the service in the manager.
        assertFalse(service.isFinishing());
        assertNotNull(UCFServiceManager.getInstance().getServiceById("SER_1760_16_UID1_9"));
    }

    @Test
    public void sharingIsOfferedOnlyForShareableServicesAndRemoveEndsTheRelation() throws Exception {
        Service shared = open(Service.class, "service_id", "s3");
        assertFalse(shared.findViewById(R.id.sharing_button).isEnabled());
        // For a service owned by someone else, the sharing button is disabled and its text is
        // replaced with the not-authorized message.
        assertEquals(shared.getString(R.string.settings_service_not_authorized_to_share), text(shared, R.id.sharing_button));
        Service own = open(Service.class, "service_id", "s1");
        own.findViewById(R.id.sharing_button).performClick();
        assertEquals("s1", next(own).getStringExtra("service_id"));

        // Removing a service shared with the user finishes the screen and drops it locally; after
        // a refresh, three of the four seeded services remain.
        shared.findViewById(R.id.remove_button).performClick();
        confirm();
        await(shared::isFinishing);
        assertNull(UCFServiceManager.getInstance().getServiceById("s3"));
        getServices();
        assertEquals(3, UCFServiceManager.getInstance().getAllServices().size());
    }

    @Test
    public void sharingListsUsersInNameOrderAndOpensRemoveOrToken() throws Exception {
        ServiceSharing sharing = open(ServiceSharing.class, "service_id", "s1");
        // Waits until the share list has loaded.
        await(() -> sharing.findViewById(R.id.tv_shared1).getVisibility() == View.VISIBLE);
        // The seed lists u3 before u2, yet the rows come out sorted by name; the third row is
        // hidden because s1 has only two shares.
        assertEquals("Bruno Verdi|Carla Neri|" + View.GONE, text(sharing, R.id.tv_shared1) + "|" + text(sharing, R.id.tv_shared2)
                + "|" + sharing.findViewById(R.id.tv_shared3).getVisibility());
        assertEquals(String.format(sharing.getString(R.string.settings_service_sharing_title), "Home"), text(sharing, R.id.content));
        sharing.findViewById(R.id.tv_shared2).performClick();
        // Tapping the second row opens the screen for that user, u3.
        assertEquals("u3", next(sharing).getStringExtra("user_id"));
        sharing.findViewById(R.id.add_button).performClick();
        // Add passes the current share count, 2 for s1.
        assertEquals(2, next(sharing).getIntExtra("sharing_users_size", -1));

        // s2 already has three shares: add then starts nothing and shows the max-sharing dialog.
        ServiceSharing full = open(ServiceSharing.class, "service_id", "s2");
        await(() -> full.findViewById(R.id.tv_shared3).getVisibility() == View.VISIBLE);
        full.findViewById(R.id.add_button).performClick();
        assertNull(next(full));
        assertEquals(full.getString(R.string.dg_error_max_sharing_reached), dialogMessage());

        ServiceSharing none = open(ServiceSharing.class, "service_id", "s4");
        // With no shares, the title is the not-shared-yet text formatted with the service name.
        String title = String.format(none.getString(R.string.settings_service_not_shared_yet_title), "Garage");
        await(() -> title.equals(text(none, R.id.content)));
    }

    @Test
    public void sharingRemoveRemovesTheUserOrShowsTheError() throws Exception {
        // The screen gets the service, the user id and the name to display.
        ServiceSharingRemove remove = open(ServiceSharingRemove.class, "service_id", "s1", "user_id", "u2", "user_full_name", "Bruno Verdi");
        assertEquals(String.format(remove.getString(R.string.settings_service_sharing_remove), "Home", "Bruno Verdi"), text(remove, R.id.content));
        remove.findViewById(R.id.remove_button).performClick();
        confirm();
        await(remove::isFinishing);
        ServiceSharing sharing = open(ServiceSharing.class, "service_id", "s1");
        // After removal, the reopened list shows only the remaining user and hides the second row.
        await(() -> "Carla Neri".equals(text(sharing, R.id.tv_shared1)));
        assertEquals(View.GONE, sharing.findViewById(R.id.tv_shared2).getVisibility());

        // Removing the same user a second time ends in the not-reachable error, and the screen
        // stays open.
        ServiceSharingRemove again = open(ServiceSharingRemove.class, "service_id", "s1", "user_id", "u2", "user_full_name", "Bruno Verdi");
        again.findViewById(R.id.remove_button).performClick();
        confirm();
        await(() -> again.getString(R.string.wizard_error_server_not_reachable).equals(dialogMessage()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void tokenScreenShowsAQrCodeThatDecodesToTheSharingText() throws Exception {
        // Given a sharing_token, the screen draws a QR code for exactly that token.
        ServiceSharingToken given = open(ServiceSharingToken.class, "service_id", "s1", "service_device_type", "1760/16", "sharing_token", "tok-1");
        assertEquals(UCFQRCode.createServiceSharingQRCode(EDeviceType.fromString("1760/16"), "tok-1"), decode(given.findViewById(R.id.image_sharing_token)));

        // Without a token but with sharing_users_size 2, the screen requests one and formats its
        // content with "1".
        Intent intent = new Intent(app, ServiceSharingToken.class).putExtra("service_id", "s1")
                .putExtra("service_device_type", "1760/16").putExtra("sharing_users_size", 2);
        ActivityController<ServiceSharingToken> controller = Robolectric.buildActivity(ServiceSharingToken.class, intent).setup();
        ServiceSharingToken asked = controller.get();
        assertEquals(String.format(asked.getString(R.string.settings_service_sharing_token_content), "1"), text(asked, R.id.content));
        ImageView image = asked.findViewById(R.id.image_sharing_token);
        await(() -> decode(image) != null);
        String first = decode(image);
        // The token decoded from the image starts with "share-", and encoding it again gives the
        // same text.
        String token = new UCFQRCode(first).getToken();
        assertTrue(token.startsWith("share-"));
        assertEquals(UCFQRCode.createServiceSharingQRCode(EDeviceType.fromString("1760/16"), token), first);
        // A pause and resume makes the image change to a new code.
        controller.pause().resume();
        await(() -> !first.equals(decode(image)));
        asked.findViewById(R.id.cancel_button).performClick();
        assertTrue(asked.isFinishing());

        // For an unknown service id, the token request ends in the not-reachable dialog.
        ServiceSharingToken refused = open(ServiceSharingToken.class, "service_id", "nope", "service_device_type", "1760/16");
        await(() -> refused.getString(R.string.wizard_error_server_not_reachable).equals(dialogMessage()));
    }
}
