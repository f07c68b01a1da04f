/*
 * Provides the shared logger for the model picker: the first call to getReaderModelPicker runs
 * ReaderModelPickerLogInitializer through a Kotlin lazy delegate, and later calls return the same
 * cached Log.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderModelPickerKt {
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderModelPickerKt.class, "readers_release"), "ReaderModelPicker", "getReaderModelPicker(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final Lazy readerModelPickerDelegate = LazyKt.lazy(ReaderModelPickerLogInitializer.INSTANCE);

    /**
     * The companion argument is only the receiver the call is made on; the result never depends on
     * it.
     */
    public static final Log getReaderModelPicker(Log.Companion companion) {
        return (Log) readerModelPickerDelegate.getValue();
    }
}
