/*
 * Zero-argument Kotlin function that builds a new BluetoothInfoImpl each time it is invoked;
 * PlatformImpl hands its singleton to a lazy delegate, so only one is created per PlatformImpl.
 */
package com.zalsavel.android.commons.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BluetoothInfoProvider extends Lambda implements Function0 {
    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final BluetoothInfoProvider INSTANCE;

    @Override
    public Object invoke() {
        return this.create();
    }

    public final BluetoothInfoImpl create() {
        return new BluetoothInfoImpl();
    }

    BluetoothInfoProvider() {
        super(0);
    }

    static {
        BluetoothInfoProvider instance = new BluetoothInfoProvider();
        INSTANCE = instance;
    }
}
