/*
 * Sends an uncaught exception to every registered handler in registration order, then to a
 * fallback handler obtained from the supplied function at the time of each crash. The instance
 * lock is held only to register or to copy the list, so handlers run without it.
 */
package com.zalsavel.android.commons.thread;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ChainedUncaughtExceptionHandler implements UncaughtExceptionHandler {

    private final List<UncaughtExceptionHandler> handlers;
    private final Function0<UncaughtExceptionHandler> defaultHandler;

    public ChainedUncaughtExceptionHandler(Function0<? extends UncaughtExceptionHandler> defaultHandler) {
        this.defaultHandler = (Function0<UncaughtExceptionHandler>) defaultHandler;
        this.handlers = (List<UncaughtExceptionHandler>)(new ArrayList());
    }

    /**
     * Duplicates, compared with equals, are ignored, so chaining the same handler twice still
     * calls it once per crash.
     */
    public final void chain(UncaughtExceptionHandler handler) {
        synchronized(this) {
            if(!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        Iterable handlerList;
        synchronized(this) {
            // Dispatching on a copy lets a handler chain another handler, or another thread
            // register one, without concurrent modification of the list.
            handlerList = (Iterable)CollectionsKt.toList((Iterable)this.handlers);
        }
        Collection others = new ArrayList();
        Iterator iterator = handlerList.iterator();

        Object element;
        while(iterator.hasNext()) {
            element = iterator.next();
            UncaughtExceptionHandler candidate = (UncaughtExceptionHandler)element;
            // Skipping this instance avoids endless recursion if it was chained into itself.
            boolean notSelf = candidate != (UncaughtExceptionHandler)this;
            if(notSelf) {
                others.add(element);
            }
        }

        Iterator othersIterator = ((List)others).iterator();
        
        UncaughtExceptionHandler handler;

        while(othersIterator.hasNext()) {
            element = othersIterator.next();
            handler = (UncaughtExceptionHandler)element;
            handler.uncaughtException(thread, ex);
        }

        // An exception thrown by an earlier handler propagates and skips the fallback.
        handler = (UncaughtExceptionHandler)this.defaultHandler.invoke();
        handler.uncaughtException(thread, ex);
    }
}
