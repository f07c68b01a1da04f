/*
 * Watches the state of each registered DatecsV2 reader and sends CheckSleep whenever that reader
 * reports DeepSleep. register attaches one observer per tag and forget detaches it. The
 * tag-to-observer map is guarded by the instance lock, while attaching and detaching on the
 * reader's state happen outside it.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatecsSleepMonitor implements ReaderStateManager {
    /**
     * Keyed by reader tag, with at most one entry per tag; it is read and written only inside
     * synchronized(this).
     */
    private final Map<String, ReaderStateObserver> observers;
    private final EventsLoop eventsLoop;

    public final static class ReaderStateObserver implements StateObserver<ReaderState> {
        private final Reader reader;

        public ReaderStateObserver(Reader reader) {
            super();

            this.reader = reader;
        }

        public final void register(EventsLoop eventsLoop) {
            reader.getState().addObserver(this, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(this);
        }

        @Override
        public void onNext(ReaderState state) {
            // Only DeepSleep triggers a command; each DeepSleep that is delivered sends CheckSleep
            // again.
            if (state instanceof DatecsReader.State.DeepSleep) {
                onDeepSleep();
            }
        }

        private final void onDeepSleep() {
            reader.command(DatecsReaderCommand.CheckSleep.INSTANCE);
        }
    }

    public DatecsSleepMonitor(final EventsLoop eventsLoop) {
        super();

        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        // Readers of other models are skipped, so a later forget for their tag is a no-op.
        if (model != ReaderModel.DatecsV2) {
            return;
        }
        ReaderStateObserver observer;
        synchronized (this) {
            // A duplicate tag throws AssertionError before any new observer is created, so the
            // first one stays attached.
            if (this.observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }
            observer = new ReaderStateObserver(reader);
            observers.put(tag, observer);
        }
        // Attached after the lock is released, so this object's monitor is not held while the
        // reader's observer list changes.
        observer.register(eventsLoop);
    }

    @Override
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            // Removing under the lock means that when two callers forget the same tag, only one
            // receives the observer and detaches it.
            observer = observers.remove(tag);
        }

        // Null when the tag was never registered, belonged to another model or was already
        // forgotten.
        if (observer != null) {
            observer.unregister();
        }
    }
}
