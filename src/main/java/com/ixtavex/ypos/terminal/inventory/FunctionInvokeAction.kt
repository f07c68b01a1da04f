package com.ixtavex.ypos.terminal.inventory

import rx.functions.Action1

/** Adapts a Kotlin function to an rx action, discarding the function's result. */
internal class FunctionInvokeAction(private val function: (Any?) -> Any) : Action1<Any?> {
    /**
     * Each emitted value, which may be null, is passed unchanged to the function.
     */
    override fun call(o: Any?) {
        function(o)
    }
}
