/*
 * Adapts a Kotlin function to Runnable so EventsLoopImpl can give it to Message.obtain as the
 * callback.
 */
package com.zalsavel.android.commons.thread;

import kotlin.jvm.functions.Function0;

final class PostedRunnable implements Runnable {
    private final Function0 action;

    public final void run() {
        this.action.invoke();
    }

    PostedRunnable(Function0 action) {
        this.action = action;
    }
}
