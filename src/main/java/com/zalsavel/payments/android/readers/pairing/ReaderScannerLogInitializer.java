/*
 * Creates the Log named ReaderScanner; ReaderScannerKt passes the single INSTANCE to its lazy
 * delegate, which runs invoke at most once.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReaderScannerLogInitializer extends Lambda<Log> implements Function0<Log> {
    public static final ReaderScannerLogInitializer INSTANCE = new ReaderScannerLogInitializer();

    ReaderScannerLogInitializer() {
        super(0);
    }

    @Override
    public final Log invoke() {
        return Log.Companion.get("ReaderScanner");
    }
}
