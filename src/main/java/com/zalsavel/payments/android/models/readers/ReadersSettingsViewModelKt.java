/*
 * Gives Log.Companion a getter for one readers-settings logger. The Lazy delegate calls
 * ReadersSettingsLogProvider.instance on the first getter call, and every later call returns that
 * same Log.
 */
package com.zalsavel.payments.android.models.readers;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;

import kotlin.Lazy;
import kotlin.reflect.KProperty;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class ReadersSettingsViewModelKt {
    /**
     * Names the delegated property and its getter's JVM signature, matching
     * getReadersSettingsViewModel below.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{((KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReadersSettingsViewModelKt.class, "view-models_release"), "ReadersSettingsViewModel", "getReadersSettingsViewModel(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;")))};
    /**
     * LazyKt.lazy without a mode argument is synchronized, so simultaneous first calls still build
     * only one Log.
     */
    private static final Lazy ReadersSettingsViewModel$delegate = LazyKt.lazy((Function0) ReadersSettingsLogProvider.instance);

    public static final Log getReadersSettingsViewModel(Log.Companion companion) {
        Lazy delegate = ReadersSettingsViewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) delegate.getValue();
    }
}
