/*
 * Exposes one lazily created Log tagged "Bluetooth" through getBluetooth, called on Log.Companion.
 * The first call runs BluetoothLogProvider through the Kotlin lazy delegate, and later calls
 * return the same cached Log. The property array describes that delegated property.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class BluetoothKt {
    private static final Lazy bluetoothDelegate$delegate = LazyKt.lazy((Function0) BluetoothLogProvider.INSTANCE);
	static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(
			BluetoothKt.class, "bluetooth_release"), "Bluetooth", "getBluetooth(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};

	public static final Log getBluetooth(Log.Companion companion) {
		Lazy delegate = bluetoothDelegate$delegate;
		KProperty property = $$delegatedProperties[0];
		return (Log) delegate.getValue();
	}
}
