/*
 * A thread-safe mutable value that notifies observers asynchronously. Every change to the value or
 * to the observer list happens under the instance lock. Each observer is stored with the events
 * loop it was registered on, and every delivery is posted to that loop instead of being called
 * directly. update swaps the value, runs the optional onChanged callback synchronously, then posts
 * the new value to each observer, while addObserver posts the current value once.
 */
package com.zalsavel.android.commons.state;

import com.zalsavel.android.commons.thread.EventsLoop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class StateImpl<T> implements MutableState<T> {

    private final List<StateImpl.ObserverRecord<T>> observers;
    /**
     * Loop used when an observer is added without one.
     */
    private final EventsLoop loop;
    /**
     * Optional callback that receives the old and new value, run on the updating thread while the
     * lock is held.
     */
    private final Function2<T, T, Unit> onChanged;
    private T value;
    /**
     * True only while onChanged runs. It stops update from being re-entered from that callback,
     * which the reentrant lock would otherwise allow.
     */
    private boolean notifying;

    public StateImpl(T value, EventsLoop processor, Function2<? super T, ? super T, Unit> onChanged) {

        this.loop = processor;
        this.onChanged = (Function2<T, T, Unit>) onChanged;
        this.value = value;
        this.observers = (List<StateImpl.ObserverRecord<T>>) (new ArrayList());
    }

    public void addObserver(StateObserver<T> observer) {
        addObserver(observer, this.loop);
    }

    public void addObserver(final StateObserver<T> observer, EventsLoop processor) {

        final StateImpl.ObserverRecord record;
        final Object currentValue;

        synchronized(this) {
            Iterator iterator = ((Iterable)this.observers).iterator();

            Object existing;
            while(true) {
                if(!iterator.hasNext()) {
                    existing = null;
                    break;
                }

                Object element = iterator.next();
                ObserverRecord candidate = (ObserverRecord)element;
                // Duplicates are found with equals, so an observer equal to one already registered
                // is ignored even when a different loop is given.
                if(Intrinsics.areEqual((StateObserver) candidate.getObserver(), observer)) {
                    existing = element;
                    break;
                }
            }

            if((StateImpl.ObserverRecord)existing != null) {
                return;
            }

            record = new StateImpl.ObserverRecord(observer, processor);
            ((Collection)this.observers).add(record);
            currentValue = this.value;

        // Posting happens under the lock, so the initial event precedes any later update event.
        // The observer field is read again when the event runs, so a removal before then drops
        // the delivery.
        processor.post(new Function0<Unit>() {
            public final Unit invoke() {
                StateObserver target = (StateObserver)record.getObserver();
                if(target != null) {
                    target.onNext(currentValue);
                }

                return Unit.INSTANCE;
            }
        });
        }
    }

    public void removeObserver(final StateObserver<T> observer) {
        synchronized(this) {
            // Matching also nulls the record's observer, so events that update or addObserver
            // already queued for it find null when they run and are skipped.
            CollectionsKt.removeAll(this.observers, (Function1)(new Function1<StateImpl.ObserverRecord<T>, Boolean>() {
                public Boolean invoke(StateImpl.ObserverRecord<T> it) {
                    return matches(it);
                }

                public final boolean matches(StateImpl.ObserverRecord<T> it) {
                    if(Intrinsics.areEqual((StateObserver) it.getObserver(), (StateObserver) observer)) {
                        it.setObserver(null);
                        return true;
                    }
                    return false;
                }
            }));
        }
    }

    /**
     * Returns true and notifies only when the function returns a different reference. Equal but
     * distinct objects count as a change, and returning the same instance gives false with no
     * callback and no events.
     */
    public boolean update(final Function1<? super T, ? extends T> update) {
        synchronized(this) {
            if(this.notifying) {
                throw new AssertionError("Nested changes are not allowed");
            } else {
                final T currentValue = this.value;
                final T newValue = update.invoke(currentValue);
                boolean changed;
                if(currentValue == newValue) {
                    changed = false;
                } else {
                    this.value = newValue;
                    this.notifying = true;
                    Function2<T, T, Unit> onChanged = this.onChanged;
                    // If onChanged throws, the flag is reset and the new value stays stored, but
                    // no observer events are posted and the exception reaches the caller.
                    try {
                        if(onChanged != null) {
                            onChanged.invoke(currentValue, newValue);
                        }
                    } finally {
                        this.notifying = false;
                    }
                    // Posting happens inside the lock, so each loop receives update events in the
                    // order the values changed.
                    Iterator iterator = ((Iterable)this.observers).iterator();

                    while(iterator.hasNext()) {
                        final StateImpl.ObserverRecord record = (StateImpl.ObserverRecord)iterator.next();
                        record.getProcessor().post(new Function0<Unit>() {
                            public final Unit invoke() {
                                StateObserver target = (StateObserver)record.getObserver();
                                if(target != null) {
                                    target.onNext(newValue);
                                }

                                return Unit.INSTANCE;
                            }
                        });
                    }

                    changed = true;
                }

                return changed;
            }
        }
    }

    /**
     * Pairs an observer with the loop that delivers to it. The observer field is volatile because
     * it is cleared under the lock but read by posted events on loop threads.
     */
    public static final class ObserverRecord<T> {
        private volatile StateObserver<T> observer;
        private final EventsLoop processor;

        public final StateObserver<T> getObserver() {
            return this.observer;
        }

        public final void setObserver(StateObserver<T> observer) {
            this.observer = observer;
        }

        public final EventsLoop getProcessor() {
            return this.processor;
        }

        public ObserverRecord(StateObserver<T> observer, EventsLoop processor) {

            this.observer = observer;
            this.processor = processor;
        }
    }
}
