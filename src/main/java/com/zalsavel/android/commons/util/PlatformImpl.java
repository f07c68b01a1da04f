/*
 * Single entry point for device facts: clock, system time, OS version, hardware info and
 * Bluetooth. Each accessor is backed by a Kotlin Lazy created in the constructor from a provider
 * singleton, so the provider runs on the first call and later calls return the same cached object
 * for this PlatformImpl. Kotlin's default lazy is synchronized, so concurrent first calls still
 * produce one instance. Values captured at creation, such as the SDK level and the Build fields,
 * therefore stay fixed for the life of the instance.
 */
package com.zalsavel.android.commons.util;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class PlatformImpl implements Platform {
    private final Lazy clock$delegate;
    private final Lazy time$delegate;
    private final Lazy version$delegate;
    private final Lazy info$delegate;
    private final Lazy bluetooth$delegate;

    @Override
    public PlatformClock getClock() {
        Lazy lazy = this.clock$delegate;
        // Indexes 0 to 4 in the getters follow the array order clock, time, version, info,
        // bluetooth.
        KProperty property = $$delegatedProperties[0];
        return (PlatformClock) lazy.getValue();
    }

    @Override
    public SystemTime getTime() {
        Lazy lazy = this.time$delegate;
        KProperty property = $$delegatedProperties[1];
        return (SystemTime) lazy.getValue();
    }

    @Override
    public PlatformVersion getVersion() {
        Lazy lazy = this.version$delegate;
        KProperty property = $$delegatedProperties[2];
        return (PlatformVersion) lazy.getValue();
    }

    @Override
    public PlatformInfo getInfo() {
        Lazy lazy = this.info$delegate;
        KProperty property = $$delegatedProperties[3];
        return (PlatformInfo) lazy.getValue();
    }

    @Override
    public BluetoothInfo getBluetooth() {
        Lazy lazy = this.bluetooth$delegate;
        KProperty property = $$delegatedProperties[4];
        return (BluetoothInfo) lazy.getValue();
    }

    // Metadata of the lazily initialised properties
    static final KProperty[] $$delegatedProperties;

    public PlatformImpl() {
        // Only the delegates are created here; no provider runs until its getter is first called.
        this.clock$delegate = LazyKt.lazy((Function0) ClockProvider.INSTANCE);
        this.time$delegate = LazyKt.lazy((Function0) SystemTimeProvider.INSTANCE);
        this.version$delegate = LazyKt.lazy((Function0) PlatformVersionProvider.INSTANCE);
        this.info$delegate = LazyKt.lazy((Function0) PlatformInfoProvider.INSTANCE);
        this.bluetooth$delegate = LazyKt.lazy((Function0) BluetoothInfoProvider.INSTANCE);
    }

    static {
        // Builds one property reference per delegated getter, each naming the property and its
        // getter signature, in the same order the getters index it.
        KProperty[] properties = new KProperty[]{ (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PlatformImpl.class), "clock", "getClock()Lcom/zalsavel/android/commons/util/PlatformClock;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PlatformImpl.class), "time", "getTime()Lcom/zalsavel/android/commons/util/SystemTime;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PlatformImpl.class), "version", "getVersion()Lcom/zalsavel/android/commons/util/PlatformVersion;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PlatformImpl.class), "info", "getInfo()Lcom/zalsavel/android/commons/util/PlatformInfo;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PlatformImpl.class), "bluetooth", "getBluetooth()Lcom/zalsavel/android/commons/util/BluetoothInfo;")) };
        $$delegatedProperties = properties;
    }
}
