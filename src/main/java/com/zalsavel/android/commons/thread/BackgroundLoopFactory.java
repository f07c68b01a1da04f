/*
 * Singleton Kotlin function handed to the lazy in EventsLoopKt. Invoking it creates and starts a
 * new loop thread named background through EventsLoop.Companion.create.
 */
package com.zalsavel.android.commons.thread;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BackgroundLoopFactory extends Lambda implements Function0 {
    public static final BackgroundLoopFactory INSTANCE = new BackgroundLoopFactory();

    public final EventsLoop create() {
        return EventsLoop.Companion.create("background");
    }

    BackgroundLoopFactory() {
        super(0);
    }

    public Object invoke() {
        return this.create();
    }
}
