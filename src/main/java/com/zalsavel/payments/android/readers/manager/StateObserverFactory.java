/*
 * Three-argument function object that builds a CardReaderStateObserver for one reader from its
 * vendor address, info and Reader instance. It combines them with the storage reader records,
 * translations, the readers loop and an update analytics reporter. ReadersManagerImpl receives it
 * from ReadersManager.Companion.create.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.update.ReaderUpdateAnalyticsReporter;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class StateObserverFactory extends Lambda implements Function3 {
    final Analytics analytics;
    final Storage storage;
    final Translations translations;
    final EventsLoop loop;

    public final CardReaderStateObserver createStateObserver(String vendorAddress, CardReaderInfo info, Reader reader) {
        // A new reporter is built on each call, wrapping the shared analytics.
        ReaderUpdateAnalyticsReporter reporter = ReaderUpdateAnalyticsReporter.Companion.invoke(analytics);
        return CardReaderStateObserver.FACTORY.create(vendorAddress, info, reader, storage.getReaders(), translations, reporter, loop);
    }

    @Override
    public Object invoke(Object vendorAddress, Object info, Object reader) {
        return this.createStateObserver((String)vendorAddress, (CardReaderInfo)info, (Reader)reader);
    }

    StateObserverFactory(Analytics analytics, Storage storage, Translations translations, EventsLoop loop) {
        super(3);
        this.analytics = analytics;
        this.storage = storage;
        this.translations = translations;
        this.loop = loop;
    }
}
