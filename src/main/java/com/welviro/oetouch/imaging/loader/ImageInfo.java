package com.welviro.oetouch.imaging.loader;

import android.graphics.Bitmap;

/**
 * An image the loader bound to a view: where it came from, and the bitmap when loading succeeded.
 */
public class ImageInfo {

    private final String url;
    private final Bitmap bitmap;

    public ImageInfo(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
