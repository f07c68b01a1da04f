/*
 * Zero-argument function that, when invoked, copies the android.os.Build identification fields
 * into a new PlatformInfoImpl.
 */
package com.zalsavel.android.commons.util;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlatformInfoProvider extends Lambda implements Function0 {
    public static final PlatformInfoProvider INSTANCE;

    @Override
    public Object invoke() {
        return this.create();
    }

    public final PlatformInfoImpl create() {
        // Build fields are read at invoke time and fixed into the returned object, while the
        // locale stays live through DefaultLocaleProvider.
        String product = Build.PRODUCT;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        return new PlatformInfoImpl(product, device, model, brand, manufacturer, DefaultLocaleProvider.INSTANCE);
    }

    PlatformInfoProvider() {
        super(0);
    }

    static {
        PlatformInfoProvider instance = new PlatformInfoProvider();
        INSTANCE = instance;
    }
}
