/*
 * Pure reducer for the scanner manager's state: reduce picks a branch by action kind and returns a
 * new State, leaving the old one untouched. Adding to Empty gives a one-element
 * HasBarcodeScanners, and adding to a list appends after checking that the ID is unique. Removing
 * filters by ID and collapses to Empty when nothing remains, so the reducer never produces a
 * HasBarcodeScanners with an empty list. The file also holds a lazily created log for barcode
 * scanning.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.Action;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.Action.AddBarcodeScanner;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.Action.RemoveBarcodeScanner;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.State;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.State.Empty;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager.State.HasBarcodeScanners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class BarcodeScannerKt {
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(BarcodeScannerKt.class, "peripherals_release"), "BarcodeScanner", "getBarcodeScanner(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * Built on first access by LogProvider and reused afterwards; kotlin.Lazy created this way
     * initializes under synchronization.
     */
    private static final Lazy BarcodeScanner$delegate = LazyKt.lazy((Function0) LogProvider.INSTANCE);

    public static final State reduce(Action action, State state) {
        if (action instanceof AddBarcodeScanner) {
            return reduce((AddBarcodeScanner) action, state);
        }
        if (action instanceof RemoveBarcodeScanner) {
            return reduce((RemoveBarcodeScanner) action, state);
        }
        // Reached by a null action or by an Action of neither handled kind.
        throw new NoWhenBranchMatchedException();
    }

    private static final State reduce(AddBarcodeScanner addBarcodeScanner, State state) {
        if (state instanceof Empty) {
            return new HasBarcodeScanners(CollectionsKt.listOf(addBarcodeScanner.getScanner()));
        }
        if (state instanceof HasBarcodeScanners) {
            HasBarcodeScanners hasBarcodeScanners = (HasBarcodeScanners) state;
            Iterable<BarcodeScanner> iterable = hasBarcodeScanners.getScanners();
            boolean isDuplicate = false;
            // This check only skips the loop early; an empty list can never contain a duplicate.
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                for (BarcodeScanner barcodeScanner : iterable) {
                    // Intrinsics.areEqual is null-tolerant equality, so two null IDs also count as
                    // a match.
                    if (Intrinsics.areEqual(barcodeScanner.getId(), addBarcodeScanner.getScanner().getId())) {
                        isDuplicate = true;
                        break;
                    }
                }
            }
            // Example: with scanners A and B, adding another scanner with ID B throws here, and
            // the state is left as it was.
            if (isDuplicate) {
                throw new IllegalStateException("Duplicate scanner ID".toString());
            }
            // CollectionsKt.plus returns a new list with the scanner last, e.g. [A, B] plus C
            // gives [A, B, C]; the previous state's list is not modified.
            return new HasBarcodeScanners(CollectionsKt.plus((Collection) hasBarcodeScanners.getScanners(), addBarcodeScanner.getScanner()));
        }
        throw new NoWhenBranchMatchedException();
    }

    private static final State reduce(RemoveBarcodeScanner removeBarcodeScanner, State state) {
        if (state instanceof Empty) {
            // Removing from Empty is a no-op and returns the same instance.
            return state;
        }
        if (state instanceof HasBarcodeScanners) {
            Iterable<BarcodeScanner> iterable = ((HasBarcodeScanners) state).getScanners();
            Collection arrayList = new ArrayList();
            for (BarcodeScanner barcodeScanner : iterable) {
                // Every scanner whose ID differs is kept; an unknown ID yields a new
                // HasBarcodeScanners with the same contents.
                if (!Intrinsics.areEqual(barcodeScanner.getId(), removeBarcodeScanner.getScannerId())) {
                    arrayList.add(barcodeScanner);
                }
            }
            List list = (List) arrayList;
            // Example: [A] minus A leaves an empty list, so the result is Empty rather than
            // HasBarcodeScanners([]).
            return list.isEmpty() ? Empty.INSTANCE : new HasBarcodeScanners(list);
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The companion parameter only lets this be called on Log.Companion; the value always comes
     * from the shared lazy.
     */
    public static final Log getBarcodeScanner(Log.Companion companion) {
        Lazy lazy = BarcodeScanner$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) lazy.getValue();
    }
}
