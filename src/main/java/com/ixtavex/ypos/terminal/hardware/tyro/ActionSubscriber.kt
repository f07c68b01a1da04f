/*
 * Adapts a Kotlin function into an RxJava Action1, so it can receive the values an observable
 * emits.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

import rx.functions.Action1

internal class ActionSubscriber(private val action: (Any) -> Unit) : Action1<Any> {
    override fun call(obj: Any) {
        action.invoke(obj)
    }
}
