/*
 * Runs the decode loop on the thread that created this handler. startDecoding starts a
 * DecodeThread and the camera preview and asks for the first frame. Each DECODE_FAILED reply
 * requests another frame. DECODE_SUCCEEDED hands the trimmed text to the listener and requests
 * nothing more, so scanning pauses until startDecoding is called again.
 */
package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

public class CaptureHandler extends Handler {

    private static final String TAG = "d";
    private ResultListener resultListener;
    private DecodeThread decodeThread;
    private CameraManager cameraManager;

    public interface ResultListener {
        void onResult(BarcodeResult result);
    }

    public CaptureHandler(ResultListener resultListener) {
        this.resultListener = resultListener;
        this.decodeThread = null;
    }

    public void startDecoding(CameraManager cameraManager, SurfaceHolder surfaceHolder) {
        // Shuts down any earlier decode thread first so only one thread ever feeds results to this
        // handler.
        stopDecoding();
        decodeThread = new DecodeThread(this);
        decodeThread.start();
        this.cameraManager = cameraManager;
        cameraManager.startPreview(surfaceHolder);
        requestNextFrame();
    }

    public void stopDecoding() {
        if (decodeThread == null) {
            return;
        }
        cameraManager.stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), DecodeThread.QUIT);
        quit.sendToTarget();
        try {
            // Wait at most half a second for the decode handler to close
            decodeThread.join(500L);
        } catch (Exception e) {
            Log.w(TAG, "Timed out waiting on decodeThread to stop", e);
        }
        decodeThread = null;
        // Drops replies the old thread may already have queued, so a stale result cannot reach the
        // listener or trigger a frame request after stopping.
        removeMessages(DecodeThread.DECODE_SUCCEEDED);
        removeMessages(DecodeThread.DECODE_FAILED);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DecodeThread.DECODE_SUCCEEDED:
                Result result = (Result) message.obj;
                if (resultListener != null) {
                    String resultString = result.getText();
                    if (resultString != null) {
                        resultString = resultString.trim();
                    }
                    resultListener.onResult(new BarcodeResult(resultString));
                }
                break;
            case DecodeThread.DECODE_FAILED:
                requestNextFrame();
                break;
        }
    }

    private void requestNextFrame() {
        // getHandler blocks until the decode thread has created its handler.
        cameraManager.requestPreviewFrame(decodeThread.getHandler());
    }

}
