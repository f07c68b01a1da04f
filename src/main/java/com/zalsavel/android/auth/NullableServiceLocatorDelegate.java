/*
 * Property delegate that reads the given class from ServiceLocator on each access. It yields null
 * instead when the lookup throws IllegalArgumentException, while other exceptions still propagate.
 * thisRef is ignored.
 */
package com.zalsavel.android.auth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class NullableServiceLocatorDelegate<T> {
    private final Class<T> type;

    public NullableServiceLocatorDelegate(Class<T> type) {
        Intrinsics.checkParameterIsNotNull(type, "type");

        this.type = type;
    }

    public final T getValue(Object thisRef, KProperty<?> property) {
        Intrinsics.checkParameterIsNotNull(property, "property");

        try {
            return ServiceLocator.INSTANCE.locate(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
