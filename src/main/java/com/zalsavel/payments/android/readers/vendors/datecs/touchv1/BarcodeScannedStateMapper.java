/*
 * Maps any barcode-scanner state to BarcodeScanned, carrying the barcode decoded from the
 * transport response it captured at construction. The incoming state is ignored.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.Known_commandsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class BarcodeScannedStateMapper extends Lambda<BarcodeScanner.State>
        implements Function1<BarcodeScanner.State, BarcodeScanner.State>
{

    private final ReaderTouchV1Transport.State receivedState;

    BarcodeScannedStateMapper(ReaderTouchV1Transport.State receivedState)
    {
        super(1);
        this.receivedState = receivedState;
    }

    @Override
    public BarcodeScanner.State.BarcodeScanned invoke(BarcodeScanner.State state)
    {
        // The cast assumes the captured transport state is Received. onNext only builds this
        // mapper after that instanceof check, so any other state here would raise
        // ClassCastException.
        return new BarcodeScanner.State.BarcodeScanned(
                Known_commandsKt.toBarcode(((ReaderTouchV1Transport.State.Received) receivedState).getResponse()));
    }

}
