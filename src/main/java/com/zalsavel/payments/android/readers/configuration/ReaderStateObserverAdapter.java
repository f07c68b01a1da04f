/*
 * Bridges a reader's state stream to one ReaderConfigurationStateObserver. Each value given to
 * onNext is cast to ReaderState and wrapped in a ReaderStateReduction, which is passed to the
 * owner's state.update.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.payments.android.readers.core.ReaderState;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the raw StateObserver, so onNext takes Object and the cast below enforces the type.
 */
public final class ReaderStateObserverAdapter implements StateObserver {

    @NotNull
    final ReaderConfigurationAnalyticsReporter.ReaderConfigurationStateObserver owner;

    public ReaderStateObserverAdapter(ReaderConfigurationAnalyticsReporter.ReaderConfigurationStateObserver owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onNext(Object value) {
        // A value that is not a ReaderState throws ClassCastException here, before update runs.
        ReaderState readerState = (ReaderState) value;
        // The update may trigger mutate and therefore an analytics event.
        this.owner.state.update(new ReaderStateReduction(readerState, this));
    }
}
