/*
 * Property delegate that looks up an instance of the given class in ServiceLocator on each read.
 * Lookup exceptions reach the caller, unlike in the nullable variant.
 */
package com.zalsavel.android.auth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class ServiceLocatorDelegate<T> {
    private final Class<T> type;

    public ServiceLocatorDelegate(Class<T> type) {
        Intrinsics.checkParameterIsNotNull(type, "type");

        this.type = type;
    }

    public final T getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(property, "property");

        return ServiceLocator.INSTANCE.locate(type);
    }
}
