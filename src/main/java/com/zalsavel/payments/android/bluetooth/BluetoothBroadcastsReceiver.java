package com.zalsavel.payments.android.bluetooth;

import android.content.Context;

/**
 * A receiver is registered on a Context, and unregister takes a Context too.
 */
public interface BluetoothBroadcastsReceiver {
    void register(Context context, BluetoothBroadcastsCallbacks callbacks);

    void unregister(Context context);

    // Qualified so that the nested class's instance is read, not the field being declared.
    Companion Companion = BluetoothBroadcastsReceiver.Companion.INSTANCE;

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Each call builds a new receiver, so instances are not shared between callers.
         */
        public final BluetoothBroadcastsReceiver invoke() {
            return (BluetoothBroadcastsReceiver) (new BluetoothBroadcastsReceiverImpl());
        }
    }
}
