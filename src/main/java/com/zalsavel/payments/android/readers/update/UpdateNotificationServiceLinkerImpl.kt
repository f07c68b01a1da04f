/*
 * Keeps a bound-service connection in step with whether an update notification should be shown.
 * Publish and Unpublish requests, and the service's connect and disconnect callbacks, arrive as
 * actions. A reducer turns each action into one of three states: Disconnected, Connecting or
 * Connected. Side effects run in mutate, based on each old and new state pair. Binder callbacks
 * are posted to the events loop so that state changes happen there.
 */
package com.zalsavel.payments.android.readers.update

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.update.UpdateNotificationServiceLinker.Action

class UpdateNotificationServiceLinkerImpl(private val context: ContextWrapper, private val eventsLoop: EventsLoop) : ServiceConnection, UpdateNotificationServiceLinker {

    /**
     * The change listener forwards the previous and next states to mutate, which binds, unbinds or
     * pushes the notification.
     */
    private val state = MutableState.create(State.Disconnected as State) { oldState, newState -> mutate(oldState, newState) }

    override fun onServiceDisconnected(name: ComponentName?) {
        eventsLoop.post {
            action(Action.Disconnected.INSTANCE)
        }
    }

    /**
     * The binder is cast to UpdateNotificationServiceLink on the loop, so any other binder type
     * fails there with a ClassCastException.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        eventsLoop.post {
            val link = service as UpdateNotificationServiceLink
            action(Action.Connected(link))
        }
    }

    override fun action(action: Action) {
        state.update { reduce(it, action) }
    }

    internal fun reduce(state: State, action: Action): State {
        return when (state) {
            is State.Disconnected -> reduce(state, action)
            is State.Connecting -> reduce(state, action)
            is State.Connected -> reduce(state, action)
        }
    }

    /**
     * While disconnected, only Publish has an effect: it starts connecting and remembers the
     * notification to show.
     */
    private fun reduce(state: State.Disconnected, action: Action): State {
        return when (action) {
            is Action.Publish -> State.Connecting(action.notification)
            is Action.Unpublish -> state
            is Action.Connected -> state
            is Action.Disconnected -> state
            else -> throw AssertionError(action)
        }
    }

    /**
     * A repeated Publish while connecting replaces the pending notification. Once the service
     * connects, the latest notification moves into Connected with the link.
     */
    private fun reduce(state: State.Connecting, action: Action): State {
        return when (action) {
            is Action.Publish -> State.Connecting(action.notification)
            is Action.Unpublish -> State.Disconnected
            is Action.Connected -> State.Connected(state.notification, action.link)
            is Action.Disconnected -> State.Disconnected
            else -> throw AssertionError(action)
        }
    }

    /**
     * Publish swaps the notification but keeps the existing link. A second Connected callback
     * without a disconnect in between throws.
     */
    private fun reduce(state: State.Connected, action: Action): State {
        return when (action) {
            is Action.Publish -> State.Connected(action.notification, state.link)
            is Action.Unpublish -> State.Disconnected
            is Action.Connected -> throw AssertionError()
            is Action.Disconnected -> State.Disconnected
            else -> throw AssertionError(action)
        }
    }

    /**
     * Example: Publish moves Disconnected to Connecting and binds. Connected then moves it to
     * Connected and binds the notification. Unpublish moves it back to Disconnected and unbinds.
     * Every update that ends in Connected, including Publish while already Connected, binds the
     * notification again.
     */
    internal fun mutate(oldState: State, newState: State) {
        if (oldState !is State.Connecting && newState is State.Connecting) {
            context.bindService(this)
        }
        if (oldState !is State.Disconnected && newState is State.Disconnected) {
            context.unbindService(this)
        }
        if (newState is State.Connected) {
            newState.link.bindNotification(newState.notification)
        }
    }

    internal sealed class State {

        object Disconnected : State()

        class Connecting(val notification: NotificationBuilder) : State()

        class Connected(val notification: NotificationBuilder, val link: UpdateNotificationServiceLink) : State()
    }
}
