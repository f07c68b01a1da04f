/*
 * Describes a registry of barcode scanners that is driven by actions. Callers send
 * AddBarcodeScanner or RemoveBarcodeScanner through action and observe a State that is either
 * Empty or HasBarcodeScanners holding the list. BarcodeScannerKt.reduce gives the transition for
 * each action. Companion.create returns an implementation that starts at Empty.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface BarcodeScannerManager {
    // The field shares its name with the nested class, so the singleton is reached through a qualified name
    public static final Companion Companion = BarcodeScannerManager.Companion.$$INSTANCE;

    public static abstract class Action {
        /**
         * Removal is keyed by ID alone, so the caller does not need the scanner object.
         */
        public static final class RemoveBarcodeScanner extends Action {
            private final String scannerId;

            public RemoveBarcodeScanner(String scannerId) {
                super(null);
                this.scannerId = scannerId;
            }

            public final String getScannerId() {
                return this.scannerId;
            }
        }

        private Action() {
        }

        public Action(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Carries the whole scanner; its getId decides whether the reducer accepts the add or
         * throws for a duplicate.
         */
        public static final class AddBarcodeScanner extends Action {
            private final BarcodeScanner scanner;

            public AddBarcodeScanner(BarcodeScanner barcodeScanner) {
                super(null);
                this.scanner = barcodeScanner;
            }

            public final BarcodeScanner getScanner() {
                return this.scanner;
            }
        }
    }

    public static final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        public final BarcodeScannerManager create() {
            // Starts from BarcodeScannerManagerImpl's default state, Empty.
            return (BarcodeScannerManager) new BarcodeScannerManagerImpl(State.Empty.INSTANCE);
        }
    }

    public static abstract class State {
        private State() {
        }

        public State(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Empty extends State {
            public static final Empty INSTANCE = new Empty();

            private Empty() {
                super(null);
            }

            public String toString() {
                return "Empty";
            }
        }

        public static final class HasBarcodeScanners extends State {
            private final List<BarcodeScanner> scanners;

            /**
             * The given list is stored as is, not copied, and the cast only widens the element
             * type; the reducer never mutates it and builds new lists instead.
             */
            public HasBarcodeScanners(List<? extends BarcodeScanner> scanners) {
                super(null);
                this.scanners = (List<BarcodeScanner>) scanners;
            }

            public final List<BarcodeScanner> getScanners() {
                return this.scanners;
            }

            public String toString() {
                // Omits the scanners, so a logged state shows only its kind.
                return "HasBarcodeScanners";
            }
        }
    }

    void action(Action action);

    com.zalsavel.android.commons.state.State<State> getState();
}
