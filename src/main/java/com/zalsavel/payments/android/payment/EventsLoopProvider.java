/*
 * Supplies, as a no-argument function object, a new events loop named "transactions". Its single
 * INSTANCE is handed to a lazy holder, so the loop is built only once, on first use.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

final class EventsLoopProvider extends Lambda implements Function0 {

    public static final EventsLoopProvider INSTANCE = new EventsLoopProvider();

    public final EventsLoop createEventsLoop() {
        return EventsLoop.Companion.create("transactions");
    }

    EventsLoopProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createEventsLoop();
    }
}
