/*
 * Adapts a Kotlin function to Runnable so MonitoredThreadsImpl can pass it as a Thread body.
 */
package com.zalsavel.android.commons.thread;

import kotlin.jvm.functions.Function0;

final class ThreadRunnable implements Runnable {
    private final Function0 action;

    public final void run() {
        this.action.invoke();
    }

    ThreadRunnable(Function0 action) {
        this.action = action;
    }
}
