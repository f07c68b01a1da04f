/*
 * Immutable holder of device identification strings that derives a name and a model label from
 * them and reads the locale on demand.
 */
package com.zalsavel.android.commons.util;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class PlatformInfoImpl implements PlatformInfo {
    private final String product;
    private final String device;
    private final String model;
    private final String brand;
    private final String deviceManufacturer;
    /**
     * Called on every getDeviceLocale, so the locale is never cached here.
     */
    private final Function0<String> localeProvider;

    @Override
    public String getDeviceManufacturer() {
        return this.deviceManufacturer;
    }

    @Override
    public String getDeviceName() {
        List names = ArraysKt.filterNotNull((Object[])(new String[]{this.product, this.device}));
        // Joins the non-null values with a space: product "p1" and device "d1" give "p1 d1", only
        // "p1" gives "p1", and both null give null. Empty strings are kept, so an empty product
        // gives " d1". A limit of -1 means no truncation, so the "..." marker never appears.
        return !names.isEmpty() ? CollectionsKt.joinToString((Iterable)names, " ", "", "", -1, "...", null) : null;
    }

    @Override
    public String getDeviceModel() {
        List names = ArraysKt.filterNotNull((Object[])(new String[]{this.model, this.brand}));
        // Same rule with model before brand, e.g. "M1" and "B" give "M1 B".
        return !names.isEmpty() ? CollectionsKt.joinToString((Iterable)names, " ", "", "", -1, "...", null) : null;
    }

    @Override
    public String getDeviceLocale() {
        return (String)this.localeProvider.invoke();
    }

    public PlatformInfoImpl(String product, String device, String model, String brand, String deviceManufacturer, Function0<String> localeProvider) {
        super();
        this.product = product;
        this.device = device;
        this.model = model;
        this.brand = brand;
        this.deviceManufacturer = deviceManufacturer;
        this.localeProvider = localeProvider;
    }
}
