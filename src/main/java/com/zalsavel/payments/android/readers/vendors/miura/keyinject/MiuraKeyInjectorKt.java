/*
 * Keeps the MiuraKeyInjector log behind a Kotlin lazy, so LoggerProvider runs only on the first
 * access.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MiuraKeyInjectorKt {
    /**
     * LazyKt.lazy with no mode given is synchronized, so concurrent first calls still create one
     * Log.
     */
    private static final Lazy miuraKeyInjectorDelegate = LazyKt.lazy(LoggerProvider.INSTANCE);
    private static final String MIURA_KEY_INJECT = "miura/inject";

    /**
     * The receiver argument is unused, and every call returns the same lazily created Log.
     */
    public static final Log getMiuraKeyInjector(Log.Companion receiver) {
        return ((Log)miuraKeyInjectorDelegate.getValue());
    }
}
