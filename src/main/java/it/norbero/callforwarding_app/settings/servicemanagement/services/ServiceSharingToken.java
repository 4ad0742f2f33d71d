/*
 * Displays a QR code that lets another user join a shared service. The code text comes from
 * UCFQRCode.createServiceSharingQRCode, using the device type and a token. The token is either
 * passed in as "sharing_token" or fetched from the cloud for the service id on each resume.
 * showQRCode renders that text with ZXing into a 512 by 512 black and white bitmap. The title and
 * content text depend on whether the screen was opened with a service id.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class ServiceSharingToken extends UCFGenericActivity {
    private String serviceId;
    private EDeviceType serviceDeviceType;
    private Integer sharingUsersSize;
    private String sharingToken;
    private String sharingQRCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_sharing_token);
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            serviceId = extras.getString("service_id");
            serviceDeviceType = EDeviceType.fromString(extras.getString("service_device_type"));
            // getInt gives 0 when the key is missing, so sharingUsersSize is null only when there
            // were no extras at all.
            sharingUsersSize = extras.getInt("sharing_users_size");
            sharingToken = extras.getString("sharing_token");
        }
        TextView txtTitle = findViewById(R.id.title);
        TextView txtView = findViewById(R.id.content);
        // Without a service id, the post-configuration title and content are shown. Otherwise the
        // content states the free slots as 3 minus the current count; for example, 2 users gives
        // "1".
        if (serviceId==null || sharingUsersSize == null) {
            txtTitle.setText(R.string.settings_service_post_configuration_sharing_token_title);
            txtView.setText(R.string.settings_service_post_configuration_sharing_token_content);
        }
        else
            txtView.setText(String.format(getString(R.string.settings_service_sharing_token_content), String.valueOf(3-sharingUsersSize)));
        findViewById(R.id.cancel_button).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A passed-in token is turned into a QR code straight away. Otherwise the cloud is asked
        // for one. The fetched token is never stored in sharingToken, so every resume without a
        // passed token fetches again.
        if (sharingToken != null) {
            sharingQRCode = UCFQRCode.createServiceSharingQRCode(serviceDeviceType, sharingToken);
            showQRCode();
        }
        else
            new Handler(Looper.getMainLooper()).postDelayed(this::generateAndShowQRCode, 1);
    }

    private void generateAndShowQRCode() {
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).getServiceSharingToken(serviceId, new ICloudManagerListener() {
            @Override
            public void onGetServiceSharingTokenResult(int errorCode, String token) {
                UCFProgressDialog.getInstance().dismiss();
                if (errorCode == 0) {
                    // Only the QR text is kept, in sharingQRCode, which showQRCode reads.
                    sharingQRCode = UCFQRCode.createServiceSharingQRCode(serviceDeviceType, token);
                    showQRCode();
                }
                else
                    displayError(R.string.wizard_error_server_not_reachable);
            }
        });
    }

    private void showQRCode() {
        // The same width and height go to both encode and createBitmap, so the loop reads
        // bitMatrix at every bitmap pixel.
        int width = 512;
        int height = 512;
        QRCodeWriter writer = new QRCodeWriter();
        ImageView imageView = findViewById(R.id.image_sharing_token);
        try {
            BitMatrix bitMatrix = writer.encode(sharingQRCode, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 is enough because only black and white pixels are written.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (bitMatrix.get(x, y))
                        bmp.setPixel(x, y, Color.BLACK);
                    else
                        bmp.setPixel(x, y, Color.WHITE);
                }
            }
            imageView.setImageBitmap(bmp);
        } catch (WriterException e) {
            // If encoding fails, the image view keeps whatever it showed before and no error is
            // shown.
            return;
        }
    }

    /**
     * Used only when the token fetch fails. The OK button only dismisses the dialog and the screen
     * stays open.
     */
    private void displayError(int resId) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(resId).setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null).create();
        alertDialog.show();
    }
}
