/*
 * Declares a barcode scanner as an ID plus an observable holder of its state. The state is one of
 * three kinds: Disconnected, Connected, or BarcodeScanned carrying the scanned text. The two
 * connection kinds are shared singletons, and the marker constructor only forwards to the private
 * one.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface BarcodeScanner {
    /**
     * The state of the scanner
     */
    abstract class State {
        private State() {
        }

        public State(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Disconnected extends State {
            public static final Disconnected INSTANCE = new Disconnected();

            private Disconnected() {
                super(null);
            }

            public String toString() {
                return "Disconnected";
            }
        }

        public static final class Connected extends State {
            public static final Connected INSTANCE = new Connected();

            private Connected() {
                super(null);
            }

            public String toString() {
                return "Connected";
            }
        }

        /**
         * Not a singleton: each instance carries its own barcode, and toString leaves the barcode
         * out, so logs show only the kind.
         */
        public static final class BarcodeScanned extends State {
            private final String barcode;

            public BarcodeScanned(String barcode) {
                super(null);
                this.barcode = barcode;
            }

            public final String getBarcode() {
                return this.barcode;
            }

            public String toString() {
                return "BarcodeScanned";
            }
        }
    }

    /**
     * BarcodeScannerKt's reducer compares these IDs to reject duplicate adds and to pick which
     * scanner a removal drops.
     */
    String getId();

    com.zalsavel.android.commons.state.State<State> getState();
}
