/*
 * Tests the QR scanner activity on Robolectric. With camera permission granted, the test fires the
 * surface callbacks by hand and feeds synthetic NV21 preview frames. A blank frame leaves the
 * activity open, and a frame holding a QR code finishes it with RESULT_OK and the decoded text in
 * SCAN_RESULT. Without the permission the activity requests CAMERA, and a denial finishes it with
 * RESULT_CANCELED.
 */
package it.norbero.callforwarding_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import it.norbero.callforwarding_sdk.R;

/**
 * Uses a plain Application, so no app-specific application class is started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCFQRCodeScannerActivityTest {

    /** An NV21 preview frame whose luminance plane shows the given text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes, so
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // 255 everywhere makes the luminance plane white, so only the dark QR modules stand out.
        // With null text the frame stays blank.
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            // The code is height by height modules and is drawn from the top-left corner; row y
            // starts at byte y*width.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Dark modules become luminance 0. The chroma bytes are left as filled.
                    if (matrix.get(x, y)) data[y * width + x] = 0;
                }
            }
        }
        return data;
    }

    @Test
    public void aFrameWithAQrCodeReturnsItsText() throws Exception {
        // Granted before setup, so the activity does not ask for the permission.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UCFQRCodeScannerActivity activity = Robolectric.buildActivity(UCFQRCodeScannerActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.scanner_view)).getFakeSurfaceHolder();
        // The fake holder does not create a surface by itself, so each registered callback is told
        // here that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        Camera camera = Camera.open();
        // Frames are sized to the camera's reported preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        activity.onPreviewFrame(frame(null, size.width, size.height), camera);
        assertFalse(activity.isFinishing());

        String text = "{\"type\":\"1760/16\",\"purpose\":\"local\"}";
        activity.onPreviewFrame(frame(text, size.width, size.height), camera);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(text, shadow.getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void refusedCameraPermissionClosesTheScanner() {
        // No permission has been granted here, so setup requests CAMERA.
        UCFQRCodeScannerActivity activity = Robolectric.buildActivity(UCFQRCodeScannerActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A denial closes the scanner and sets no OK result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
