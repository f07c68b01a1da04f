/*
 * Constant mapper that sets the scanner state to Disconnected whatever the current state. onNext
 * applies its single shared instance when the transport reports Disconnected.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DisconnectedStateMapper extends Lambda<BarcodeScanner.State>
        implements Function1<BarcodeScanner.State, BarcodeScanner.State>
{
    public static final DisconnectedStateMapper INSTANCE = new DisconnectedStateMapper();

    DisconnectedStateMapper()
    {
        super(1);
    }

    @Override
    public BarcodeScanner.State.Disconnected invoke(BarcodeScanner.State state)
    {
        return BarcodeScanner.State.Disconnected.INSTANCE;
    }

}
