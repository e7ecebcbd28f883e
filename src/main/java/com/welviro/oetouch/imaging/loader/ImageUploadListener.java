package com.welviro.oetouch.imaging.loader;

import android.widget.ImageView;

/**
 * Told when the image loader has finished with a view: bound is true when the image was shown,
 * false when it could not be loaded.
 */
public interface ImageUploadListener {

    void onImageSelected(ImageView imageView, ImageInfo info, boolean bound);
}
