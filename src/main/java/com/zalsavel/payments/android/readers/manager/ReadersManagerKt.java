/*
 * Holds three process-wide, lazily created values: the ReadersManager logger, the readers event
 * loop and the transport event loop. Each is exposed through a getter taking a companion object it
 * never reads. The first call runs the matching singleton factory, and later calls return the same
 * object. ReadersManager.Companion.create fetches the readers loop here and threads it through
 * every component it builds.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

@SuppressWarnings("unchecked")
public final class ReadersManagerKt {

    /**
     * LazyKt.lazy without a mode synchronizes initialization, so concurrent first callers still
     * receive a single instance.
     */
    private static final Lazy ReadersManager$delegate = LazyKt.lazy(ReadersManagerLogFactory.INSTANCE);
    private static final Lazy readers$delegate  = LazyKt.lazy(ReadersLoopFactory.INSTANCE);
    private static final Lazy transport$delegate = LazyKt.lazy(TransportLoopFactory.INSTANCE);

    /**
     * The companion argument only lets this be called as an extension on Log.Companion; its value
     * is ignored.
     */
    public static final Log getReadersManager(Log.Companion companion) {
        return (Log)ReadersManager$delegate.getValue();
    }

    /**
     * Same pattern for the readers loop; every caller shares one loop.
     */
    public static final EventsLoop getReaders(EventsLoop.Companion companion) {
        return (EventsLoop)readers$delegate.getValue();
    }

    /**
     * Same pattern for the transport loop, kept separate from the readers loop.
     */
    public static final EventsLoop getTransport(EventsLoop.Companion companion) {
        return (EventsLoop)transport$delegate.getValue();
    }

    // Property metadata of the lazily created extension values above
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReadersManagerKt.class, "readers_release"), "ReadersManager", "getReadersManager(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReadersManagerKt.class, "readers_release"), "readers", "getReaders(Lcom/zalsavel/android/commons/thread/EventsLoop$Companion;)Lcom/zalsavel/android/commons/thread/EventsLoop;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReadersManagerKt.class, "readers_release"), "transport", "getTransport(Lcom/zalsavel/android/commons/thread/EventsLoop$Companion;)Lcom/zalsavel/android/commons/thread/EventsLoop;"))};

}
