/*
 * The camera is started from three places: onResume, surfaceCreated and a granted permission
 * result. startCamera goes ahead only once all of its conditions hold, so whichever of these comes
 * last opens the camera. Each preview frame goes to onPreviewFrame, which decodes it with one
 * shared QRCodeReader. On a success the camera is stopped, the result is set and the screen
 * finishes. onPause and surfaceDestroyed both stop the camera, and stopCamera does nothing when no
 * camera is open.
 */
package it.norbero.callforwarding_sdk.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Shows the camera preview in scanner_view and decodes its frames until one holds a QR code. The
 * code's text is returned with RESULT_OK in the extra SCAN_RESULT. Without the camera permission
 * it is asked for; a refusal closes the screen with RESULT_CANCELED.
 */
public class UCFQRCodeScannerActivity extends UCFGenericActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Extra key under which the caller reads the decoded text from the result Intent.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * Request code that lets onRequestPermissionsResult ignore answers to other permission
     * requests.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 700;

    /**
     * One reader serves every frame; it is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, and startCamera needs it set.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only while a camera is open; startCamera checks it so the camera is not opened
     * twice.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        ((SurfaceView) findViewById(R.id.scanner_view)).getHolder().addCallback(this);

        // The request is asynchronous, so the startCamera call in onResume returns early, and the
        // camera is opened from onRequestPermissionsResult once the permission is granted.
        if (!isCameraPermissionGranted()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause, so it is freed while the screen is not in
        // the foreground.
        stopCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) return;

        if (isCameraPermissionGranted()) {
            startCamera();
        } else {
            Log.w("[UCFQRCodeScannerActivity] Camera permission refused");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // If onResume ran before the surface existed, its startCamera returned early; this call
        // opens the camera now.
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The size is read for each frame, so the luminance source matches the preview's real
        // dimensions.
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The preview is NV21: its first width x height bytes are the luminance plane.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Log.d("[UCFQRCodeScannerActivity] QR code found");
            // Stopping first clears the preview callback, so no more frames are delivered while
            // the screen finishes.
            stopCamera();
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, result.getText()));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: the next one is tried.
        } finally {
            // Runs after both success and failure, so the reader's state from one frame does not
            // carry into the next.
            reader.reset();
        }
    }

    private boolean isCameraPermissionGranted() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        // Any one of an open camera, a missing surface, a missing permission or a finishing screen
        // makes this a no-op, which lets callers invoke it freely.
        if (camera != null || surfaceHolder == null || !isCameraPermissionGranted() || isFinishing()) return;

        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (camera == null) {
                Log.e("[UCFQRCodeScannerActivity] No camera available");
                return;
            }
            camera.setPreviewDisplay(surfaceHolder);
            // From here on, frames go to onPreviewFrame until stopCamera clears the callback.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("[UCFQRCodeScannerActivity] Unable to start the camera: ", e.getMessage());
            // Releases a camera opened before the failure, so a later startCamera can try again.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
