package com.zalsavel.android.auth;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {

    /**
     * Wraps a non-null value as Success. A null argument fails the parameter check.
     */
    public static final <T> Result.Success<T> asResult(final T $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$asResult");
        return new Result.Success<>($receiver);
    }

    /**
     * A Throwable argument selects this overload and is wrapped as a Failure instead of a Success.
     */
    public static final <TError extends Throwable> Result.Failure asResult(final TError $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$this$asResult");
        return new Result.Failure(null, $receiver, 1, null);
    }
}
