/*
 * Checks that the barcode scanner manager keeps its scanners in the order they were added, rejects
 * a second scanner with a known id, and goes back to its Empty state once all are removed. State
 * changes are read through an observer after idling the main looper.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The built-in barcode scanners the SDK knows of (a Datecs Touch adds its own). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerManagerTest {
    private static BarcodeScanner scanner(String id) {
        // A scanner with only an id; its state is null, since the manager's handling here goes by
        // id.
        return new BarcodeScanner() {
            public String getId() {
                return id;
            }

            public com.zalsavel.android.commons.state.State<BarcodeScanner.State> getState() {
                return null;
            }
        };
    }

    @Test
    public void scannersAreAddedOnceAndRemoved() {
        BarcodeScannerManager manager = BarcodeScannerManager.Companion.create();
        AtomicReference<BarcodeScannerManager.State> known = new AtomicReference<>();
        manager.getState().addObserver(known::set);
        BarcodeScanner touch = scanner("touch-1");
        BarcodeScanner other = scanner("touch-2");
        manager.action(new BarcodeScannerManager.Action.AddBarcodeScanner(touch));
        manager.action(new BarcodeScannerManager.Action.AddBarcodeScanner(other));
        // The two adds are only reflected in the observed state once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(touch, other), ((BarcodeScannerManager.State.HasBarcodeScanners) known.get()).getScanners());
        // The duplicate is a new object with an existing id, so the check goes by id. It throws
        // within action itself, before any looper run.
        assertThrows(IllegalStateException.class, () -> manager.action(new BarcodeScannerManager.Action.AddBarcodeScanner(scanner("touch-1"))));
        manager.action(new BarcodeScannerManager.Action.RemoveBarcodeScanner("touch-1"));
        manager.action(new BarcodeScannerManager.Action.RemoveBarcodeScanner("touch-2"));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing both ids by name turns the state into the Empty singleton, not an empty list.
        assertSame(BarcodeScannerManager.State.Empty.INSTANCE, known.get());
    }
}
