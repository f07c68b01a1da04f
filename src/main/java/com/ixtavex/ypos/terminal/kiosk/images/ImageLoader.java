package com.ixtavex.ypos.terminal.kiosk.images;

import android.widget.ImageView;

import com.ixtavex.ypos.terminal.core.models.Image;

/**
 * Loads images into views; callers obtain one through ImageLoaderProvider.
 */
public interface ImageLoader
    {
    /**
     * Load the specified image into the given {@link ImageView}.
     */
    void loadImage(final Image image, final ImageView imageView, final String path);

    void clearImage();
    }
