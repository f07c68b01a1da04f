/*
 * Provides the ReaderSettings log as a value built once, on first request, through LogLoader.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderSettingsKt {

	// reflection data of the lazily delegated ReaderSettings log property
	static final KProperty[] $$delegatedProperties = {
			(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderSettingsKt.class, "readers_release"), "ReaderSettings", "getReaderSettings(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))
	};

	/**
	 * Kotlin's lazy without a mode is synchronized, so LogLoader runs once on first use and every
	 * caller gets that same Log.
	 */
	private static final Lazy<Log> ReaderSettings$delegate = LazyKt.lazy(LogLoader.INSTANCE);

	/**
	 * The Log.Companion receiver does not affect the result; each call returns the one lazily
	 * built Log.
	 */
	public static final Log getReaderSettings(Log.Companion companion) {
		return (Log) ReaderSettings$delegate.getValue();
	}
}
