package com.zalsavel.android.commons.network;

/**
 * Service URL
 */
public interface ServiceUrl {

    /**
     * Returns url which will be using provided  <param>path<param/>
     * @param path path to service resource
     */
    String url(String path);

    /**
     * signals that url data must be invalidated
     */
    void invalidate();
}
