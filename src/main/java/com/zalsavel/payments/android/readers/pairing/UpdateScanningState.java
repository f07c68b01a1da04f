/*
 * Update function that folds a ReaderScanner Scanning state into the picker: the current picker
 * Scanning value is rebuilt with the same model and ReaderScanner but with the scanner's device
 * list.
 */
package com.zalsavel.payments.android.readers.pairing;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UpdateScanningState extends Lambda implements Function1 {
    final com.zalsavel.payments.android.readers.pairing.ReaderScanner.State readerScannerState;

    UpdateScanningState(com.zalsavel.payments.android.readers.pairing.ReaderScanner.State state) {
        super(1);
        this.readerScannerState = state;
    }

    @Override
    public Object invoke(Object state) {
        return updateScanning((ReaderModelPickerScanner.State) state);
    }

    public final ReaderModelPickerScanner.State updateScanning(ReaderModelPickerScanner.State state) {
        // Any non-Scanning picker value, for example Initial after stop, is returned unchanged.
        if (!(state instanceof ReaderModelPickerScanner.State.Scanning)) {
            return state;
        }
        ReaderModelPickerScanner.State.Scanning scanning = (ReaderModelPickerScanner.State.Scanning) state;
        // The captured state must be a ReaderScanner Scanning value, as the impl's observer checks
        // before building this; any other kind throws ClassCastException.
        return new ReaderModelPickerScanner.State.Scanning(scanning.getModel(), ((com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.Scanning) this.readerScannerState).getDevices(), scanning.getReaderScanner());
    }
}
