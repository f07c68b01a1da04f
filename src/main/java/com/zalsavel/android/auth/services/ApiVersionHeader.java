/*
 * Fills a header builder with the API version name and value. The shared INSTANCE is a
 * one-argument function object that ApiVersionHeaders passes to Headers.header.
 */
package com.zalsavel.android.auth.services;

import com.zalsavel.android.net.Header;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class ApiVersionHeader extends Lambda implements Function1 {
    public static final ApiVersionHeader INSTANCE = new ApiVersionHeader();

    @Override
    public Object invoke(Object receiver) {
        applyApiVersion((Header.Builder)receiver);
        return Unit.INSTANCE;
    }

    public final void applyApiVersion(@NotNull Header.Builder builder) {
        builder.setName(MobileServiceImpl.API_VERSION_HEADER_NAME);
        // String.valueOf turns the int constant into text, so the header value is "22".
        builder.setValue(String.valueOf(MobileServiceImpl.API_VERSION));
    }

    ApiVersionHeader() {
        // Arity one matches the single receiver that invoke accepts.
        super(1);
    }
}
