/*
 * Adapts a Kotlin no-argument function to Runnable, calling it on each run and discarding its
 * result.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import kotlin.jvm.functions.Function0;

final class CallbackRunnable implements Runnable {
    private final Function0 function;

    CallbackRunnable(Function0 function) {
        this.function = function;
    }

    @Override
    public final void run() {
        function.invoke();
    }
}
