/*
 * Defines a state holder updated through a transform function and provides factories that build a
 * StateImpl on the main events loop or on a supplied loop.
 */
package com.zalsavel.android.commons.state

import com.zalsavel.android.commons.thread.EventsLoop

public interface MutableState<T> : State<T> {
    fun update(transform: (T) -> T): Boolean

    companion object {
        fun <T> create(value: T, onChanged: ((T, T) -> Unit)? = null): MutableState<T> {
            return StateImpl(value, EventsLoop.Companion.INSTANCE.main, onChanged)
        }

        /**
         * Internal overload that lets callers choose the events loop instead of the main one.
         */
        internal fun <T> create(value: T, onChanged: ((T, T) -> Unit)?, loop: EventsLoop): MutableState<T> {
            return StateImpl(value, loop, onChanged)
        }
    }
}
