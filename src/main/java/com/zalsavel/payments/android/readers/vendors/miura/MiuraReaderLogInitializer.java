/*
 * Supplies the log named MiuraReader on first use; MiuraReaderImplKt gives it to lazy, and
 * MiuraTransportLogInitializer builds on that log.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiuraReaderLogInitializer extends Lambda implements Function0 {
    public static final MiuraReaderLogInitializer INSTANCE = new MiuraReaderLogInitializer();

    public final Log createLog() {
        return Log.Companion.get("MiuraReader");
    }

    @Override
    public Object invoke() {
        return createLog();
    }

    MiuraReaderLogInitializer() {
        // Arity 0 because invoke takes no arguments.
        super(0);
    }
}
