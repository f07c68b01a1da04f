/*
 * Supplies the Log named ReaderModelPicker on demand; ReaderModelPickerKt hands the single
 * INSTANCE to its lazy delegate, which calls invoke at most once and keeps the result.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReaderModelPickerLogInitializer extends Lambda<Log> implements Function0<Log> {
    public static final ReaderModelPickerLogInitializer INSTANCE = new ReaderModelPickerLogInitializer();

    ReaderModelPickerLogInitializer() {
        super(0);
    }

    @Override
    public final Log invoke() {
        return Log.Companion.get("ReaderModelPicker");
    }
}
