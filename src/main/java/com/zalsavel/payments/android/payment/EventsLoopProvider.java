package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.e.b.m_2;

/**
 * Zero-argument provider, matching the 0 passed to super, that asks EventsLoop for a loop named
 * "transactions".
 */
final class EventsLoopProvider extends m_2 implements kotlin.e.a.a_2 {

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
