/*
 * Sets the Content-Type header to JSON on every outgoing request, replacing any value it already
 * has, before passing the request on.
 */
package com.ixtavex.ypos.terminal.castle

import okhttp3.Interceptor
import okhttp3.Response

object JsonContentInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder()
                .header("Content-Type", "application/json")
                .build()
        )
    }

}
