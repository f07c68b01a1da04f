/*
 * Singleton supplier of the event loop named "readers-manager". ReadersManagerKt wraps it in a
 * lazy value, so it runs only on first access.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.thread.EventsLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReadersLoopFactory extends Lambda implements Function0 {
    public static final ReadersLoopFactory INSTANCE;

    public final EventsLoop createReadersLoop() {
        return EventsLoop.Companion.create("readers-manager");
    }

    @Override
    public Object invoke() {
        return this.createReadersLoop();
    }

    ReadersLoopFactory() {
        super(0);
    }

    static {
        ReadersLoopFactory instance = new ReadersLoopFactory();
        INSTANCE = instance;
    }
}
