/*
 * Wraps a value or error in a Result. For a Throwable argument Java picks the more specific
 * overload, so asResult(e) yields Failure and other non-null values yield Success.
 */
package com.zalsavel.android.auth;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {

    public static final <T> Result.Success<T> asResult(final T value) {
        Intrinsics.checkParameterIsNotNull(value, "$this$asResult");
        return new Result.Success<>(value);
    }

    public static final <TError extends Throwable> Result.Failure asResult(final TError error) {
        Intrinsics.checkParameterIsNotNull(error, "$this$asResult");
        return new Result.Failure(null, error, 1, null);
    }
}
