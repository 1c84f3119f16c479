package com.stfalcon.chatkit.base;

import android.widget.ImageView;

/**
 * Keeps the choice of image library with the caller; only a view and a url are passed in.
 */
public interface ImageLoader {

    /**
     * Loads image into {@link ImageView}, using the specified image loading library.
     *
     * @param imageView {@link ImageView} into which the image should be loaded.
     * @param url       image url.
     */
    void loadImage(ImageView imageView, String url);
}
