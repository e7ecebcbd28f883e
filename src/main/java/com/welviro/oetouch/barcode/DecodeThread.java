/*
 * Decodes camera preview frames with ZXing on a dedicated looper thread. run creates a
 * DecodeHandler on that thread and then opens a latch that getHandler waits on, so callers never
 * receive the handler before it exists. Each DECODE message carries a PreviewFrame. The handler
 * crops it to its framing rectangle, tries the configured barcode formats, and replies to the
 * result handler with either DECODE_SUCCEEDED and the Result or DECODE_FAILED. A QUIT message
 * stops the looper and makes the handler ignore anything still delivered.
 */
package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

class DecodeThread extends Thread {

    public final static String TAG = "f";

    // Message codes shared between the camera, the capture handler and the decode handler
    static final int DECODE = 1;
    static final int DECODE_FAILED = 2;
    static final int QUIT = 4;
    static final int DECODE_SUCCEEDED = 8;

    private Handler resultHandler;
    private Handler decodeHandler;
    private final CountDownLatch handlerInitLatch;

    public DecodeThread(Handler resultHandler) {
        this.resultHandler = resultHandler;
        this.handlerInitLatch = new CountDownLatch(1);
    }

    /**
     * Blocks the calling thread until run has created the decode handler; if the wait is
     * interrupted it logs and may return null.
     */
    public Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (Exception e) {
            Log.w(TAG, "Error waiting for Decode Handler to initialize", e);
        }
        return decodeHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        decodeHandler = new DecodeHandler(resultHandler);
        handlerInitLatch.countDown();
        // The reference now lives only in the DecodeHandler, so the thread keeps none of its own.
        resultHandler = null;
        Looper.loop();
    }

    private static class DecodeHandler extends Handler {

        private Handler resultHandler;
        private MultiFormatReader multiFormatReader;
        /**
         * Once QUIT clears it, any message still delivered to this handler is ignored.
         */
        private boolean running;

        public DecodeHandler(Handler resultHandler) {
            this.resultHandler = resultHandler;
            running = true;
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            Collection<BarcodeFormat> decodeFormats = getDecodeFormats();
            // Restricts the reader to the eleven formats listed in getDecodeFormats.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            multiFormatReader = new MultiFormatReader();
            multiFormatReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (!running) {
                return;
            }
            switch (message.what) {
                case DECODE:
                    decode((PreviewFrame) message.obj);
                    break;
                case QUIT:
                    running = false;
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
            }
        }

        private Collection<BarcodeFormat> getDecodeFormats() {
            Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            // Product
            decodeFormats.add(BarcodeFormat.UPC_A);
            decodeFormats.add(BarcodeFormat.UPC_E);
            decodeFormats.add(BarcodeFormat.EAN_13);
            decodeFormats.add(BarcodeFormat.EAN_8);
            decodeFormats.add(BarcodeFormat.RSS_14);
            // Industrial
            decodeFormats.add(BarcodeFormat.CODE_39);
            decodeFormats.add(BarcodeFormat.CODE_93);
            decodeFormats.add(BarcodeFormat.CODE_128);
            decodeFormats.add(BarcodeFormat.ITF);
            decodeFormats.add(BarcodeFormat.CODABAR);
            // 2D
            decodeFormats.add(BarcodeFormat.QR_CODE);
            return decodeFormats;
        }

        private void decode(PreviewFrame frame) {
            Result rawResult = null;

            // The luminance source reads only the framing rectangle out of the full preview frame,
            // so the rectangle must lie within frame.width by frame.height; the last argument
            // leaves the image unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.data,
                    frame.width,
                    frame.height,
                    frame.framingRect.left,
                    frame.framingRect.top,
                    frame.framingRect.width(),
                    frame.framingRect.height(),
                    false);
            BinaryBitmap binaryImage = new BinaryBitmap(new HybridBinarizer(source));

            try {
                // decodeWithState reuses the hints set in the constructor instead of setting them
                // on every frame.
                rawResult = multiFormatReader.decodeWithState(binaryImage);
            } catch (Exception e) {
                // Fall through with a null result
            } finally {
                // Reset runs even after a failure so state from one frame never carries into the
                // next.
                multiFormatReader.reset();
            }

            Message messageToSend;
            // A decode that fails or throws sends DECODE_FAILED, which makes the capture handler
            // request another frame.
            if (rawResult != null) {
                messageToSend = resultHandler.obtainMessage(DECODE_SUCCEEDED, rawResult);
            } else {
                messageToSend = resultHandler.obtainMessage(DECODE_FAILED);
            }
            messageToSend.sendToTarget();
        }
    }

}
