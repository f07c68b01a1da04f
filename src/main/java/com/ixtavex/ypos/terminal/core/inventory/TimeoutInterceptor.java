/*
 * Lets a single request override OkHttp's connect, read and write timeouts through headers whose
 * values are milliseconds. Each header that is present and non-empty replaces the matching timeout
 * on the chain before the request proceeds.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TimeoutInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            String connectTimeoutMs = request.header("CONNECT_TIMEOUT");
            String readTimeoutMs = request.header("READ_TIMEOUT");
            String writeTimeoutMs = request.header("WRITE_TIMEOUT");

            // Example: READ_TIMEOUT of 5000 gives a 5-second read timeout; absent or empty headers
            // keep the client defaults.
            if (!TextUtils.isEmpty(connectTimeoutMs)) {
                chain = chain.withConnectTimeout(Integer.parseInt(connectTimeoutMs), TimeUnit.MILLISECONDS);
            }

            if (!TextUtils.isEmpty(readTimeoutMs)) {
                chain = chain.withReadTimeout(Integer.parseInt(readTimeoutMs), TimeUnit.MILLISECONDS);
            }

            if (!TextUtils.isEmpty(writeTimeoutMs)) {
                chain = chain.withWriteTimeout(Integer.parseInt(writeTimeoutMs), TimeUnit.MILLISECONDS);
            }
        } catch (Throwable throwable) {
            // A non-numeric value is logged and the request still proceeds, keeping any timeouts
            // applied before the failure.
            AppLogger.logException(throwable);
        }

        // The original request is sent, these headers included.
        return chain.proceed(request);
    }
}
