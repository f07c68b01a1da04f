/*
 * Holds an ordered list of service URLs and rotates through them. getCurrent picks the entry at a
 * counter taken modulo the list size. invalidateUrl advances that counter only when the reported
 * URL has the same scheme, host and port as the current one.
 */
package com.zalsavel.android.auth.model;

import com.zalsavel.android.net.HttpUrl;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceUrls {
    private final List<HttpUrl> urls;
    private int indexOfCurrent;

    public ServiceUrls(List<HttpUrl> urls) {
        Intrinsics.checkParameterIsNotNull(urls, "urls");
        this.urls = urls;
    }

    public final HttpUrl getCurrent() {
        // The modulo wraps the counter round the list: with three urls and indexOfCurrent at 4, 4
        // % 3 picks index 1. An empty list makes the modulo throw ArithmeticException.
        return urls.get(indexOfCurrent % urls.size());
    }


    public final void invalidateUrl(HttpUrl httpUrl) {
        Intrinsics.checkParameterIsNotNull(httpUrl, "httpUrl");
        // Only move on when the failing url is the one currently in use
        if (Intrinsics.areEqual(getCurrent().getScheme(), httpUrl.getScheme()) && Intrinsics.areEqual(getCurrent().getHost(), httpUrl.getHost()) && getCurrent().getPort() == httpUrl.getPort()) {
            // Path and query are not compared, so any URL on the same origin counts. A late report
            // for a URL that has already been rotated away leaves the index alone.
            indexOfCurrent++;
        }
    }
}
