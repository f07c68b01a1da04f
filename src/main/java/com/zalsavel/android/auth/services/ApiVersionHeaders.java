/*
 * Adds the API version header to a Headers block. invoke casts its receiver to Headers and hands
 * ApiVersionHeader.INSTANCE to it, and MobileServiceImpl passes this INSTANCE to the request
 * builder's headers call.
 */
package com.zalsavel.android.auth.services;

import com.zalsavel.android.net.Headers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class ApiVersionHeaders extends Lambda implements Function1 {
    public static final ApiVersionHeaders INSTANCE = new ApiVersionHeaders();

    @Override
    public Object invoke(Object receiver) {
        // The cast fails if the receiver is not a Headers.
        configureHeaders((Headers)receiver);
        return Unit.INSTANCE;
    }

    public final void configureHeaders(@NotNull Headers headers) {
        headers.header(ApiVersionHeader.INSTANCE);
    }

    ApiVersionHeaders() {
        super(1);
    }
}
