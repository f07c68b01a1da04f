package com.ixtavex.ypos.terminal.belvino

import rx.functions.Action0

// Wraps a Kotlin function as an RxJava action.
internal class ActionAdapter(
    private val callback: () -> Unit
) : Action0 {
    /**
     * Runs the wrapped function on every call; any exception it throws reaches the caller.
     */
    @Override
    override fun call() {
        callback()
    }
}
