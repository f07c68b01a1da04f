/*
 * Singleton supplier of the event loop named "readers-transport". ReadersManagerKt wraps it lazily
 * as the transport loop, kept apart from the readers loop.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TransportLoopFactory extends Lambda implements Function0 {
    public static final TransportLoopFactory INSTANCE;

    public final EventsLoop createTransportLoop() {
        return EventsLoop.Companion.create("readers-transport");
    }

    @Override
    public Object invoke() {
        return this.createTransportLoop();
    }

    TransportLoopFactory() {
        // Arity 0: the function takes no arguments.
        super(0);
    }

    static {
        TransportLoopFactory instance = new TransportLoopFactory();
        INSTANCE = instance;
    }
}
