/*
 * Sets the User-Agent header on every request to OkHttp's own user-agent string followed by a
 * fixed app identifier.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Version;

public class UserAgentInterceptor implements Interceptor {

    private String userAgent;

    public UserAgentInterceptor() {
        // Built once per interceptor instance.
        userAgent = Version.userAgent() + " com.example.terminal 4.50.4 (1033)";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request requestWithUserAgent = originalRequest.newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(requestWithUserAgent);
    }
}
