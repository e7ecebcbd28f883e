/*
 * Scans a barcode with the back camera and hands the decoded result back to the calling activity.
 * onCreate checks the camera permission, and initCamera registers this activity as the preview
 * surface's callback and builds the camera, decoder and beep helpers. When the surface is created
 * in landscape, startPreview opens the camera and starts decoding. The decoder then calls
 * onResult, which beeps, releases the capture and finishes with RESULT_OK and the result's intent.
 * A non-null captureDecoder marks that initCamera has run, and onResume and releaseCapture both
 * rely on that.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.welviro.oetouch.PermissionHelper;
import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.barcode.BeepManager;
import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.oetouch.barcode.CaptureHandler;
import com.welviro.oetouch.barcode.ViewfinderView;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, CaptureHandler.ResultListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQ_CAMERA_PERMISSION = 2;

    @UIOutlet(R.id.topMessage) private TextView topMessageView;
    @UIOutlet(R.id.bottomMessage) private TextView bottomMessageView;
    @UIOutlet(R.id.previewView) private SurfaceView previewSurface;
    @UIOutlet(R.id.viewfinderView) private ViewfinderView viewfinder;

    private CameraManager cameraManager;
    private BeepManager beepManager;
    private CaptureHandler captureDecoder;

    public BarcodeCaptureActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        UIUtils.connectUIOutlets(this);

        // Check for  camera permission required on Android 6+. If we don't have it, request it and
        // continue when the user grants the permission in onRequestPermissionResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        } else if (PermissionHelper.canRequestPermission(REQ_CAMERA_PERMISSION)) {
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, REQ_CAMERA_PERMISSION);
        } else {
            showCameraDisabledMessage();
        }
    }

    @Override
    protected void onPause() {
        // Capture is released before the activity leaves the foreground, so the camera is closed
        // and the surface callback is gone while paused.
        releaseCapture();
        super.onPause();
        SessionManager.onResume(this);
    }

    /**
     * onPause released the capture and removed the surface callback, so it is added again: the
     * surface made on return starts the preview.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.onPause(this);
        if (captureDecoder != null) {
            setupSurface();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionManager.checkTimeout((Context) this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // An empty grantResults array, as for a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            } else {
                showCameraDisabledMessage();
            }
        }
    }

    @Override
    public void onResult(BarcodeResult result) {
        beepManager.playBeep();
        // Releasing before finish stops decoding and closes the camera, so no further frames reach
        // the decoder after the result is set.
        releaseCapture();
        setResult(RESULT_OK, result.toIntent());
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts only in landscape; in portrait, creating the surface opens no camera,
        // and the message views keep whatever they show.
        if (UIUtils.isLandscape(this)) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void initCamera() {
        // surfaceCreated reads cameraManager and captureDecoder, so both must be assigned before
        // the callback registered here fires.
        setupSurface();

        cameraManager = new CameraManager(this);
        viewfinder.setCameraManager(cameraManager);

        captureDecoder = new CaptureHandler(this);

        beepManager = new BeepManager(this);
    }

    private void setupSurface() {
        SurfaceHolder surfaceHolder = previewSurface.getHolder();
        // Makes surfaceCreated drive startPreview; releaseCapture removes this callback again and
        // onResume adds it back.
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void startPreview(SurfaceHolder holder) {
        // If openCamera returns false, the no-camera message is shown and no decoding starts.
        if (cameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            captureDecoder.startDecoding(cameraManager, holder);
        } else {
            showNoCameraMessage();
        }
    }

    private void releaseCapture() {
        // A null captureDecoder means initCamera never ran, for example while permission is
        // pending or denied, so there is nothing to close.
        if (captureDecoder != null) {
            captureDecoder.stopDecoding();
            cameraManager.closeCamera();
            previewSurface.getHolder().removeCallback(this);
        }
    }

    private void showNoCameraMessage() {
        Resources resources = getResources();
        topMessageView.setText(resources.getString(R.string.barcode_no_camera));
        bottomMessageView.setText("");
    }

    private void showCameraDisabledMessage() {
        topMessageView.setText(R.string.barcode_camera_disabled);
        bottomMessageView.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu.
        return true;
    }
}
