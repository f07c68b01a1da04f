/*
 * Creates, when first asked, the log named ReaderUpdater; as a zero-argument Kotlin function it is
 * the initializer given to lazy in DatecsSoftwareUpdaterKt.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReaderUpdaterLogInitializer extends Lambda implements Function0 {
    public static final ReaderUpdaterLogInitializer INSTANCE = new ReaderUpdaterLogInitializer();

    public final Log createLog() {
        return Log.Companion.get("ReaderUpdater");
    }

    @Override
    public Object invoke() {
        return createLog();
    }

    ReaderUpdaterLogInitializer() {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
    }
}
