/*
 * Decodes in two passes, first reading only the image size, then decoding at a power-of-two sample
 * size, and finishes with an exact scale before writing JPEG at quality 85 to the target URI. A
 * read, decode or write failure ends in false and a log entry.
 */
package com.welviro.oetouch.media.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shrinks a captured photo so its longer side is at most the given size, writing it as JPEG.
 */
public final class PhotoResizer {

    private static final String TAG = "PhotoResizer";
    private static final int JPEG_QUALITY = 85;

    private PhotoResizer() {
    }

    /**
     * Reads the image at source and writes the scaled copy to target. Returns false, leaving the
     * source as it is, when the image cannot be read or written.
     */
    public static boolean resize(Uri source, Uri target, int maxSize, Context context) {
        if (source == null || target == null) return false;
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the width and height are read and no pixels are allocated; the null bitmap this
            // pass returns is ignored.
            bounds.inJustDecodeBounds = true;
            decode(resolver, source, bounds);
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            if (longest <= 0) return false;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more still leaves at least maxSize: for
            // longest 4000 and maxSize 1000 it stops at 4, since 4000/8 is below 1000; for 3000 it
            // stops at 2, leaving 1500 for the exact scale.
            while (longest / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            Bitmap sampled = decode(resolver, source, options);
            if (sampled == null) return false;

            // Capped at 1 so a picture already within maxSize is kept as decoded, never enlarged;
            // 1500 pixels with maxSize 1000 gives 0.667.
            float scale = Math.min(1f, (float) maxSize / Math.max(sampled.getWidth(), sampled.getHeight()));
            Bitmap scaled = scale < 1f
                    ? Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale),
                            Math.round(sampled.getHeight() * scale), true)
                    : sampled;

            OutputStream out = resolver.openOutputStream(target);
            if (out == null) return false;
            try {
                return scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not resize " + source, e);
            return false;
        }
    }

    /**
     * Opens a fresh stream on each call because the size pass uses up the first; a null stream
     * becomes an IOException so resize's catch handles it.
     */
    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
