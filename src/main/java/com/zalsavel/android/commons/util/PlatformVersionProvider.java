/*
 * Zero-argument function that builds a PlatformVersionImpl from the running device's SDK level.
 */
package com.zalsavel.android.commons.util;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlatformVersionProvider extends Lambda implements Function0 {
    public static final PlatformVersionProvider INSTANCE;

    @Override
    public Object invoke() {
        return this.create();
    }

    public final PlatformVersionImpl create() {
        // SDK_INT is read when this is invoked; under PlatformImpl's lazy delegate that happens
        // once, on the first getVersion call.
        int versionCode = Build.VERSION.SDK_INT;
        return new PlatformVersionImpl(versionCode);
    }

    PlatformVersionProvider() {
        super(0);
    }

    static {
        PlatformVersionProvider instance = new PlatformVersionProvider();
        INSTANCE = instance;
    }
}
