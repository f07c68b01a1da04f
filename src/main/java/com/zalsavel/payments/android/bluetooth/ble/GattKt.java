/*
 * Holds shared GATT helpers: a readable name for each connection state, the descriptor UUID used
 * to enable notifications, the initial connection timeout, and two loggers built lazily under the
 * Bluetooth log. getBluetoothGatt and getBluetoothGattWrapper are extension getters on
 * Log.Companion, each backed by a Lazy created on first access.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothProfile;

import com.zalsavel.android.commons.util.Log;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class GattKt {
    /**
     * Kotlin property metadata for the two delegated loggers. Index 0 belongs to getBluetoothGatt
     * and index 1 to getBluetoothGattWrapper, and the getters read these entries only to pass
     * metadata, never to compute values.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(GattKt.class, "bluetooth_release"), "BluetoothGatt", "getBluetoothGatt(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(GattKt.class, "bluetooth_release"), "BluetoothGattWrapper", "getBluetoothGattWrapper(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * 5000 ms.
     */
    public static final long INITIAL_CONNECTION_TIMEOUT_MILLIS = 5000;
    // Client Characteristic Configuration Descriptor (0x2902)
    private static final UUID NOTIFICATIONS_UUID = new UUID(45088566677504L, -9223371485494954757L);
    /**
     * LazyKt.lazy uses synchronized initialization, so each supplier runs at most once even when
     * first accessed from several threads.
     */
    private static final Lazy BluetoothGatt$delegate = LazyKt.lazy(GattLogSupplier.INSTANCE);
    private static final Lazy BluetoothGattWrapper$delegate = LazyKt.lazy(GattWrapperLogSupplier.INSTANCE);

    /**
     * Any value other than the four BluetoothProfile states maps to STATE_UNKNOWN. For example,
     * STATE_CONNECTED (2) gives "STATE_CONNECTED " with a trailing space, while the unknown result
     * has none.
     */
    static final String toConnectionStatus(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED ";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED ";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING ";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING ";
            default:
                return "STATE_UNKNOWN";
        }
    }

    public static final UUID getNOTIFICATIONS_UUID() {
        return NOTIFICATIONS_UUID;
    }

    /**
     * The companion argument only acts as the extension receiver and is never read. The result is
     * the same Log on every call.
     */
    public static final Log getBluetoothGatt(Log.Companion companion) {
        Lazy lazy = BluetoothGatt$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) lazy.getValue();
    }

    public static final Log getBluetoothGattWrapper(Log.Companion companion) {
        Lazy lazy = BluetoothGattWrapper$delegate;
        KProperty property = $$delegatedProperties[1];
        return (Log) lazy.getValue();
    }
}
