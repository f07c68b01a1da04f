/*
 * Supplies the log named MiuraBonder as a zero-argument function, which is the initializer given
 * to lazy in MiuraReaderBonderKt.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiuraBonderLogInitializer extends Lambda implements Function0 {
    public static final MiuraBonderLogInitializer INSTANCE = new MiuraBonderLogInitializer();

    /**
     * Runs only when the lazy value is first read, not when INSTANCE is created.
     */
    public final Log createLog() {
        return Log.Companion.get("MiuraBonder");
    }

    @Override
    public Object invoke() {
        return createLog();
    }

    MiuraBonderLogInitializer() {
        super(0);
    }
}
