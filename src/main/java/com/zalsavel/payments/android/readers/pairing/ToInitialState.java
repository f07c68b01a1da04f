/*
 * Update function that stop submits to the picker's state: it ignores the current value and always
 * returns the Initial singleton, so stopping when already Initial yields Initial again.
 */
package com.zalsavel.payments.android.readers.pairing;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ToInitialState extends Lambda implements Function1 {
    public static final ToInitialState INSTANCE = new ToInitialState();

    ToInitialState() {
        super(1);
    }

    @Override
    public Object invoke(Object state) {
        return toInitial((ReaderModelPickerScanner.State) state);
    }

    public final ReaderModelPickerScanner.State.Initial toInitial(ReaderModelPickerScanner.State state) {
        return ReaderModelPickerScanner.State.Initial.INSTANCE;
    }
}
