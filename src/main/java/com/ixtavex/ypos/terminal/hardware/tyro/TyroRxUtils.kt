/*
 * Attaches a one-shot cleanup to a Single, run on its first notification or on unsubscribe,
 * whichever comes first. cleanupSrc is a factory that is invoked to get the cleanup function,
 * which is then invoked.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

import com.ixtavex.ypos.terminal.common.util.Ref
import rx.Notification
import rx.functions.Action0
import rx.functions.Action1
import rx.Single

fun <T> Single<T>.withCleanup(cleanupSrc: () -> () -> Unit) : Single<T> = attachCleanup(this, cleanupSrc)

private fun <T> attachCleanup(observable: Single<T>, cleanupSrc: () -> () -> Unit) : Single<T> {
    // Holds the factory until it has run once; clearing it makes the second hook do nothing.
    val cleanup: Ref<() -> (() -> Unit)?> = Ref(cleanupSrc)
    return observable
            .doOnEach(object: Action1<Notification<out T>>{
            override fun call(t: Notification<out T>) {
                cleanup.value?.invoke()?.invoke()
                cleanup.value = null
            }

        })
            .doOnUnsubscribe(object: Action0{
            override fun call() {
                cleanup.value?.invoke()?.invoke()
                cleanup.value = null
            }

        })
}
