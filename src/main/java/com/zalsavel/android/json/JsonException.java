/*
 * Runtime exception for JSON failures, carrying a required message and an optional cause.
 */
package com.zalsavel.android.json;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class JsonException extends RuntimeException {
    public JsonException(String message, Throwable cause) {
        super(message, cause);
        // The null check comes after super(...) because the superclass call must be the first
        // statement of the constructor.
        Intrinsics.checkParameterIsNotNull(message, "message");
    }

    // Default-argument constructor: bit 2 of the mask leaves the cause null.
    public JsonException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        this(message, (mask & 2) != 0 ? (Throwable) null : cause);
    }
}
