/*
 * Adapts a Kotlin no-argument function returning Unit into a Java Runnable, so each run() invokes
 * it once.
 */
package com.zalsavel.payments.android.ui.readers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {
    private final Function0<Unit> function;

    FunctionRunnable(Function0<Unit> function) {
        this.function = function;
    }

    @Override
    public final void run() {
        function.invoke();
    }
}
