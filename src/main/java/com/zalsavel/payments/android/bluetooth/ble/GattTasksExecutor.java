/*
 * Contract for serializing GATT tasks: scheduled, signalled to continue, run after a delay, and
 * shut down.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface GattTasksExecutor {
    void executeDelayed(long delayMillis, Function0<Unit> task);

    void schedule(Function0<Boolean> task);

    void shutdown();

    void tryRunNext();
}
