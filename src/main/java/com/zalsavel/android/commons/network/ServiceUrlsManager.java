package com.zalsavel.android.commons.network;

/**
 * Service URL provider
 */
public interface ServiceUrlsManager {

    /**
     * Returns a ServiceUrl instance for requested <param>service<param/>
     * @param service an instance of service which may be used to work with particular service
     */
    ServiceUrl getUrl(Services service);
}
