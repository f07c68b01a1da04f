package com.zalsavel.android.auth;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceLocatorKt {
    // The reified type marker makes inlined call sites substitute the real class for Object.class.
    public static final <T> ServiceLocatorDelegate<T> serviceLocator() {
        Intrinsics.reifiedOperationMarker(4, "T");

        return new ServiceLocatorDelegate<>((Class<T>) Object.class);
    }

    /**
     * Nullable counterpart of serviceLocator. A type the locator rejects with
     * IllegalArgumentException reads as null.
     */
    public static final <T> NullableServiceLocatorDelegate<T> nullableServiceLocator() {
        Intrinsics.reifiedOperationMarker(4, "T");

        return new NullableServiceLocatorDelegate<>((Class<T>) Object.class);
    }
}
