/*
 * Two-argument function object that turns a vendor address and a CardReaderInfo into a Reader
 * through ReaderKt.create. It adds the Datecs Touch V1 manager and Bluetooth captured at
 * construction.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.ReaderKt;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class ReaderFactory extends Lambda implements Function2 {
    final DatecsReaderTouchV1Manager manager;
    final Bluetooth bluetooth;

    public final Reader createReader(String vendorAddress, CardReaderInfo info) {
        return ReaderKt.create(Reader.Companion, manager, bluetooth, vendorAddress, info);
    }

    @Override
    public Object invoke(Object vendorAddress, Object info) {
        return this.createReader((String)vendorAddress, (CardReaderInfo)info);
    }

    ReaderFactory(DatecsReaderTouchV1Manager manager, Bluetooth bluetooth) {
        super(2);
        this.manager = manager;
        this.bluetooth = bluetooth;
    }
}
