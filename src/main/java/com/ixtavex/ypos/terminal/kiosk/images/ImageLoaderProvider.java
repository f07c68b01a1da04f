package com.ixtavex.ypos.terminal.kiosk.images;

/**
 * Gives callers an ImageLoader without tying them to an implementation.
 */
public interface ImageLoaderProvider
    {
    /**
     * Return the {@link ImageLoader}.
     *
     * @return The {@link ImageLoader}
     */
    ImageLoader getImageLoader();
    }
