/*
 * Opens and configures a device camera, runs its preview and hands single preview frames to a
 * decoding handler. openCamera must come first: it computes the on-screen framing rectangle,
 * scales it into preview coordinates and chooses a focus mode. After startPreview, each
 * requestPreviewFrame call yields at most one frame, either straight from a one-shot preview
 * callback or after an auto-focus pass. onPreviewFrame posts that frame as a DECODE message to the
 * handler saved by the request and then forgets the handler. stopPreview and closeCamera undo
 * these steps, and the viewfinder overlay reads the framing rectangle.
 */
package com.welviro.oetouch.barcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraManager implements Camera.AutoFocusCallback, Camera.PreviewCallback {

    private static final String TAG = "c";
    private Context context;
    private Camera camera;
    private Handler previewHandler;

    private boolean previewing;
    private Camera.Size previewSize;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean useAutoFocus;
    private long lastAutoFocusMillis;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Any failure while querying the package manager or the camera count is treated as having no
     * camera.
     */
    public static boolean hasCameraHardware(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    && getCameraCount() > 0;
        } catch (Exception e) {
            Log.w(TAG, "Error detecting cameras.  Disabling camera features");
            return false;
        }
    }

    public boolean isCameraAvailable() {
        return hasCameraHardware(context);
    }

    /**
     * The argument is passed to openCameraByFacing as the facing to look for, and a negative value
     * accepts any camera. Returns false when no camera is available, when none could be opened, or
     * when opening or configuring threw, in which case the half-opened camera is released.
     */
    public boolean openCamera(int cameraId) {
        // Releases any camera already held so reopening never leaks the previous instance.
        closeCamera();

        if (!isCameraAvailable()) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camera = openCameraByFacing(cameraId);
            } else {
                camera = openLegacyCamera();
            }
            setCameraParameters();
        } catch (Exception e) {
            Log.e(TAG, "Error opening cameara", e);
            closeCamera();
        }

        return (camera != null);
    }

    public void closeCamera() {
        if (camera != null) {
            // Preview must stop, and auto-focus be cancelled, before the camera is released.
            stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing camera", e);
            }
            camera = null;
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                // Set only after startPreview succeeds, so requestPreviewFrame and stopPreview do
                // nothing when starting failed.
                previewing = true;
            } catch (Exception e) {
                Log.e(TAG, "Error starting camera preview", e);
            }
        }
    }

    public void stopPreview() {
        if (!previewing) {
            return;
        }

        previewing = false;
        // Dropping the handler keeps a frame that is already in flight from being posted after the
        // preview stopped.
        previewHandler = null;

        if (camera != null) {
            if (useAutoFocus) {
                // Cancel any pending auto-focus callback
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    Log.w(TAG, "Exception while canceling auto-focus", e);
                }
            }
            camera.stopPreview();
        }
    }

    public void requestPreviewFrame(Handler handler) {
        // Without an active preview no callback is registered, so the caller gets no frame.
        if (previewing) {
            this.previewHandler = handler;
            long currentMillis = System.currentTimeMillis();

            // Refocus at most every two seconds
            if (useAutoFocus && currentMillis - lastAutoFocusMillis > 2000) {
                lastAutoFocusMillis = currentMillis;
                // Example: with the timer reset to 0 the first request always focuses; a request
                // 1500 ms after that focus takes the one-shot path, and one at 2100 ms focuses
                // again. onAutoFocus then asks for the frame.
                camera.autoFocus(this);
            } else {
                // No focus needed, just request another frame
                camera.setOneShotPreviewCallback(this);
            }
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving before parameters were read, or with no pending request, are dropped.
        if (previewSize != null && previewHandler != null) {
            PreviewFrame frame = new PreviewFrame();
            frame.data = data;
            frame.width = previewSize.width;
            frame.height = previewSize.height;
            frame.framingRect = framingRectInPreview;
            Message msg = previewHandler.obtainMessage(DecodeThread.DECODE, frame);
            msg.sendToTarget();
            // Cleared so that only one frame is sent per requestPreviewFrame call; later frames
            // wait for the next request.
            previewHandler = null;
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Here we ignore the focus success. Still, tell the camera
        // we need another frame now
        this.camera.setOneShotPreviewCallback(this);
    }

    private static int getCameraCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return queryCameraCount();
        } else {
            return legacyCameraCount();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static int queryCameraCount() {
        return Camera.getNumberOfCameras();
    }

    private static int legacyCameraCount() {
        // Versions without a camera count API are assumed to have exactly one camera.
        return 1;
    }

    private Camera openLegacyCamera() {
        return Camera.open();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openCameraByFacing(int facing) {
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            Log.w(TAG, "No cameras found");
            return null;
        }
        // A negative facing means any camera will do
        if (facing < 0) {
            return Camera.open();
        }
        // Search for a camera with the requested facing
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return Camera.open(i);
            }
        }

        // No camera found matching requested facing, but we still have at least one camera, so
        // fall back to the default one
        Log.w(TAG, "No camera found matching requested facing.  Using default camera");
        return Camera.open();
    }

    private void setCameraParameters() {
        if (camera == null) {
            return;
        }
        Camera.Parameters camParams = camera.getParameters();

        // First calculate framing rect in view coordinates
        Point displaySize = UIUtils.getScreenSize(context);

        previewSize = camParams.getPreviewSize();

        final int minDimension = 240;
        final int maxWidth = 600;
        final int maxHeight = 400;

        // Example: a 1920x1080 display gives a 600x400 frame (1200 capped at 600, 675 capped at
        // 400) centred at left 660 and top 340, so framingRect is (660, 340, 1260, 740). Each side
        // is first raised to at least 240 and then capped.
        int frameWidth = Math.min(Math.max((displaySize.x * 5) / 8, minDimension), maxWidth);
        int frameHeight = Math.min(Math.max((displaySize.y * 5) / 8, minDimension), maxHeight);
        int leftOffset = (displaySize.x - frameWidth) / 2;
        int topOffset = (displaySize.y - frameHeight) / 2;

        framingRect = new Rect(leftOffset, topOffset, leftOffset + frameWidth, topOffset + frameHeight);

        // Now calculate the same, but in camera coordinates
        // This will be used by the decoder, which works in camera coordinates
        framingRectInPreview = new Rect();

        // Each edge is scaled by preview size over display size, multiplying first so integer
        // division truncates only once; with a 1280x720 preview the rect above becomes (440, 226,
        // 840, 493).
        framingRectInPreview.left = framingRect.left * previewSize.width / displaySize.x;
        framingRectInPreview.right = framingRect.right * previewSize.width / displaySize.x;

        framingRectInPreview.top = framingRect.top * previewSize.height / displaySize.y;
        framingRectInPreview.bottom = framingRect.bottom * previewSize.height / displaySize.y;

        configureFocus(camParams);
    }

    private void configureFocus(Camera.Parameters parameters) {
        List<String> focusModes = getFocusModeCandidates();
        String candidate = null;

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // A null list is treated as empty, so no candidate matches and the default mode remains.
        if (supportedFocusModes == null) {
            supportedFocusModes = Collections.emptyList();
        }

        // Candidates are tried in the order built by getFocusModeCandidates, so earlier entries
        // take priority over later ones.
        for (String focusMode : focusModes) {
            if (supportedFocusModes.contains(focusMode)) {
                candidate = focusMode;
                break;
            }
        }

        if (candidate != null) {
            parameters.setFocusMode(candidate);
            camera.setParameters(parameters);
        } else {
            Log.w(TAG, "Could not find a suitable auto-focus mode.  Using default");
        }

        String focusMode = parameters.getFocusMode();
        // Only auto and macro modes need explicit autoFocus calls; continuous and EDOF modes leave
        // useAutoFocus false, so frames are requested directly. Reading the mode back covers the
        // case where no candidate was set.
        useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);

        // Reset the auto-focus timer so the first frame request triggers a focus
        lastAutoFocusMillis = 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private List<String> getFocusModeCandidates() {
        List<String> modes = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            modes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        modes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        modes.add(Camera.Parameters.FOCUS_MODE_MACRO);
        modes.add(Camera.Parameters.FOCUS_MODE_EDOF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            modes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        return modes;
    }

}
