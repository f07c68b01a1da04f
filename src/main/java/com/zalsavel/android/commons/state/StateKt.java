/*
 * Wraps a Kotlin function as a StateObserver. Each wrapper is a distinct object, so adding two
 * wrappers of one function registers both.
 */
package com.zalsavel.android.commons.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateKt {
    public static final <T> StateObserver<T> stateObserver(final Function1<? super T, Unit> block) {
        return (StateObserver)(new StateObserver<T>() {
            public void onNext(T value) {
                block.invoke(value);
            }
        });
    }
}
