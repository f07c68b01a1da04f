/*
 * Function passed by ReaderStateObserverAdapter to the owner's state.update. invoke casts its
 * argument to the analytics State, and reduceState picks a reduce overload by the kind of reader
 * state captured at construction. A ReaderState that is neither Configuring nor Configured leaves
 * the analytics state as it was.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.payments.android.readers.core.ReaderState;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

// Reduces the analytics state with a newly observed reader state
final class ReaderStateReduction extends Lambda implements Function1 {

    final ReaderState readerState;
    final ReaderStateObserverAdapter adapter;

    @Override
    public Object invoke(Object state) {
        return reduceState((ReaderConfigurationAnalyticsReporter.State) state);
    }

    @NotNull
    public final ReaderConfigurationAnalyticsReporter.State reduceState(@NotNull ReaderConfigurationAnalyticsReporter.State state) {
        // Configuring is checked before Configured, so a reader state that is both goes to the
        // Configuring overload.
        return this.readerState instanceof ReaderState.Configuring ? this.adapter.owner.reduce(state, (ReaderState.Configuring)this.readerState) : (this.readerState instanceof ReaderState.Configured ? this.adapter.owner.reduce(state, (ReaderState.Configured)this.readerState) : state);
    }

    ReaderStateReduction(ReaderState readerState, ReaderStateObserverAdapter adapter) {
        // Arity 1 for the Lambda base, matching invoke's single current-State argument.
        super(1);
        this.readerState = readerState;
        this.adapter = adapter;
    }
}
