/*
 * Constant mapper returning Connected whatever its input. onNext applies it right after the
 * BarcodeScanned update, so the scanner settles back to Connected after each scan.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ReceivedStateMapper extends Lambda<BarcodeScanner.State>
        implements Function1<BarcodeScanner.State, BarcodeScanner.State>
{
    public static final ReceivedStateMapper INSTANCE = new ReceivedStateMapper();

    ReceivedStateMapper()
    {
        super(1);
    }

    @Override
    public BarcodeScanner.State.Connected invoke(BarcodeScanner.State state)
    {
        return BarcodeScanner.State.Connected.INSTANCE;
    }

}
