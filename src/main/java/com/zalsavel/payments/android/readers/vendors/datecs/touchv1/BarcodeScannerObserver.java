/*
 * Reacts to barcode scanner manager state updates by registering one scanner for a fixed id. When
 * the manager reports no scanners, or a list without that id, it builds a scanner from the factory
 * and sends an add action back to the manager. State kinds other than these two are ignored.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class BarcodeScannerObserver implements StateObserver<BarcodeScannerManager.State> {

    private final String id;
    private final BarcodeScannerManager barcodeScannerManager;
    private final Function0<? extends BarcodeScanner> scannerFactory;

    public BarcodeScannerObserver(String id, BarcodeScannerManager barcodeScannerManager,
            Function0<? extends BarcodeScanner> scannerFactory) {
        this.id = id;
        this.barcodeScannerManager = barcodeScannerManager;
        this.scannerFactory = scannerFactory;
    }

    @Override
    public void onNext(BarcodeScannerManager.State state) {
        // An Empty state skips the lookup and goes straight to the add, while a state of any third
        // kind returns at once without an action.
        if (!(state instanceof BarcodeScannerManager.State.Empty)) {
            if (!(state instanceof BarcodeScannerManager.State.HasBarcodeScanners)) {
                return;
            }
            // Add the scanner only when none with the same id is known yet
            for (BarcodeScanner scanner : ((BarcodeScannerManager.State.HasBarcodeScanners) state).getScanners()) {
                // For example, with id "p" and listed scanners "q" and "p", the loop returns at
                // "p" and no scanner is built.
                if (Intrinsics.areEqual(scanner.getId(), id)) {
                    return;
                }
            }
        }

        // The factory is invoked only at this point, so a scanner object is created just when an
        // add is actually sent.
        barcodeScannerManager.action(new BarcodeScannerManager.Action.AddBarcodeScanner(scannerFactory.invoke()));
    }
}
