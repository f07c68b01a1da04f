/*
 * Supplies a child log named Transport, obtained from the MiuraReader log, the first time it is
 * needed.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiuraTransportLogInitializer extends Lambda implements Function0 {
    public static final MiuraTransportLogInitializer INSTANCE = new MiuraTransportLogInitializer();

    public final Log createLog() {
        // Calling getMiuraReader here creates the MiuraReader log first if it does not exist yet.
        return MiuraReaderImplKt.getMiuraReader(Log.Companion).get("Transport");
    }

    @Override
    public Object invoke() {
        return createLog();
    }

    MiuraTransportLogInitializer() {
        super(0);
    }
}
