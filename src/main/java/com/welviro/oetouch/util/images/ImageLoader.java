/*
 * Decodes images on a shared pool of three threads and delivers them on the main thread. Results
 * go into a process-wide LRU cache keyed by URL plus target size. loadImage records the latest key
 * for each view and shows a cached bitmap at once, or a placeholder while decoding runs
 * off-thread. A result is applied only if its view still wants that key. The size,
 * reserved-height, placeholder, error-image and listener setters should be called before loading,
 * because each load reads their current values.
 */
package com.welviro.oetouch.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.welviro.oetouch.imaging.loader.ImageInfo;
import com.welviro.oetouch.imaging.loader.ImageUploadListener;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL (http, content, file or a plain path) into ImageViews on background threads,
 * scaled down to the requested size, with a memory cache shared by all loaders. Call it from the
 * main thread. When a view is reused for another image before the first arrives, the first is
 * dropped.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Capacity is in kilobytes, an eighth of the maximum heap: a 256 MB heap gives 32768 KB.
     * sizeOf also reports kilobytes, so the units match.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
    /**
     * These are static, so every ImageLoader instance shares the cache and the pool. At most three
     * decodes run at once; the rest queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The request each view shows last. */
    private final Map<ImageView, String> requests = new WeakHashMap<>();
    private final Context context;
    private int imageSize;
    /**
     * Pixels taken off the screen height when screenFitSize picks a target.
     */
    private int reservedHeight;
    private int placeholderRes;
    private int errorRes;
    private ImageUploadListener listener;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The size in pixels used by loadImage(url, view). With 0, images are sized to fit the screen
     * less the reserved height.
     */
    public void setImageSize(int sizePx) {
        imageSize = sizePx;
    }

    public void setReservedHeight(int heightPx) {
        reservedHeight = heightPx;
    }

    public void setPlaceholderImage(int drawableRes) {
        placeholderRes = drawableRes;
    }

    public void setErrorImage(int drawableRes) {
        errorRes = drawableRes;
    }

    public void setListener(ImageUploadListener listener) {
        this.listener = listener;
    }

    public void loadImage(String url, ImageView view) {
        loadImage(url, view, imageSize);
    }

    /**
     * Shows the image at url in view, decoded so that its smaller side is about sizePx.
     */
    public void loadImage(final String url, final ImageView view, int sizePx) {
        if (view == null) return;
        // The target is part of the key, so one URL at two sizes is cached twice: "a.jpg" at 200
        // px becomes "a.jpg#200".
        final int target = sizePx > 0 ? sizePx : screenFitSize();
        final String key = url + "#" + target;
        // Recorded before any early return, so a late result from an earlier request for this view
        // is discarded.
        requests.put(view, key);

        if (StringUtils.isNullOrEmpty(url)) {
            // An empty URL shows the error image when one is set, otherwise the placeholder. The
            // listener hears bound=false.
            showResource(view, errorRes != 0 ? errorRes : placeholderRes);
            notifyListener(view, new ImageInfo(url, null), false);
            return;
        }
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            notifyListener(view, new ImageInfo(url, cached), true);
            return;
        }

        // The placeholder replaces whatever a recycled view was showing while the decode runs.
        showResource(view, placeholderRes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, target);
                if (bitmap != null) {
                    // Only successful decodes are cached, so a failed URL is tried again on the
                    // next call.
                    memoryCache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // requests is read and written only on the main thread. If the view was
                        // bound to another key meanwhile, this result is dropped silently.
                        if (!key.equals(requests.get(view))) return;
                        // Removing the entry means a second delivery for the same key finds
                        // nothing and is ignored. This happens, for example, when the same URL is
                        // loaded twice into one view before either load finishes.
                        requests.remove(view);
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else {
                            showResource(view, errorRes);
                        }
                        notifyListener(view, new ImageInfo(url, bitmap), bitmap != null);
                    }
                });
            }
        });
    }

    /**
     * A URI other apps can read the image from: the image's own content or file URI, or else a
     * copy of the loaded bitmap shared through the app's file provider. Null when there is neither.
     */
    public Uri getUri(ImageInfo info) {
        if (info == null || StringUtils.isNullOrEmpty(info.getUrl())) return null;
        Uri uri = Uri.parse(info.getUrl());
        // Content and file URIs are already readable by URI, so they are returned as they are.
        // http URLs and plain paths need the decoded bitmap.
        if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            return uri;
        }
        if (info.getBitmap() == null) return null;
        // A single fixed file name, so each call overwrites the image shared last.
        File file = new File(new File(context.getFilesDir(), "photos"), "shared_image.png");
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            info.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // The authority must match a FileProvider whose paths cover files/photos. Otherwise
            // getUriForFile throws IllegalArgumentException, which this catch does not cover.
            return FileProvider.getUriForFile(context, PhotoManager.FILE_PROVIDER_AUTHORITY, file);
        } catch (IOException e) {
            Log.w(TAG, "Could not save the image to share", e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    private void notifyListener(ImageView view, ImageInfo info, boolean bound) {
        if (listener != null) {
            listener.onImageSelected(view, info, bound);
        }
    }

    private static void showResource(ImageView view, int drawableRes) {
        if (drawableRes != 0) {
            view.setImageResource(drawableRes);
        } else {
            view.setImageDrawable(null);
        }
    }

    /**
     * Takes the smaller of the screen width and the screen height minus reservedHeight, with a
     * minimum of 1. For 1080x1920 with 300 reserved, that is min(1080, 1620) = 1080.
     */
    private int screenFitSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(1, Math.min(dm.widthPixels, dm.heightPixels - reservedHeight));
    }

    private Bitmap decode(String url, int target) {
        InputStream in = null;
        try {
            in = open(url);
            // The whole stream is read into memory so it can be decoded twice, once for bounds and
            // once for pixels, without reopening the source.
            byte[] data = readAll(in);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // Doubles the sample size while both halved sides stay at or above the target. For
            // 4000x3000 with target 1080: at 1, halving gives 2000/1500, both at least 1080, so
            // the sample becomes 2. At 2, halving gives 1000/750, so it stops, and the decode is
            // 2000x1500.
            while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
                sample *= 2;
            }
            // Fresh options, so inJustDecodeBounds is off and the real pixels are decoded.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Log.w(TAG, "Could not load image " + url, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private InputStream open(String url) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https go over the network, with 15-second connect and read timeouts.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        // A string with no scheme is treated as a file-system path.
        if (scheme == null) {
            return new FileInputStream(url);
        }
        // Every other scheme, content and file included, goes through the ContentResolver.
        return context.getContentResolver().openInputStream(uri);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Close errors are ignored, because the data has already been read or the failure already
     * logged.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
