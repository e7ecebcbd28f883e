package com.welviro.oetouch.barcode;

import android.graphics.Rect;

/**
 * One camera preview frame handed from the camera to the decode thread: the luminance data, its
 * size, and the part to decode.
 */
class PreviewFrame {
    byte[] data;
    int width;
    int height;
    Rect framingRect;
}
