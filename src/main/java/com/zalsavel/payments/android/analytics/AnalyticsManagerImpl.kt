/*
 * Stores analytics payloads per tag and uploads them, running all of its work as tasks posted to
 * one EventsLoop. dispatch stores a payload in the batch size of the matching client and, when the
 * storage asks for it, calls the scheduler. startDispatching moves from Ready to Working, creating
 * one Dispatcher per client and observing its state; each dispatcher change checks whether all are
 * done and, if so, removes the observers and goes back to Ready.
 */
package com.zalsavel.payments.android.analytics

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import org.json.JSONObject
import java.io.IOException

/**
 * Stores each payload for the client of its tag; startDispatching uploads what is stored, one
 * Dispatcher per client, and the state is Working until every dispatcher is done.
 */
internal class AnalyticsManagerImpl(
    private val clients: List<AnalyticsClient>,
    private val storage: EventStorage,
    private val loop: EventsLoop
) : AnalyticsManager {
    private val state = MutableState.create<AnalyticsManager.State>(AnalyticsManager.State.Ready.INSTANCE)

    override fun getState(): com.zalsavel.android.commons.state.State<AnalyticsManager.State> = state

    override fun dispatch(tag: String, payload: JSONObject, limit: Scheduler) {
        loop.post {
            // A tag with no matching client is stored in batches of 100.
            val batch = clients.firstOrNull { it.tag == tag }?.maxBatchSize ?: DEFAULT_BATCH
            // The scheduler is called only when put returns true.
            if (storage.put(tag, payload, batch)) limit.schedule()
        }
    }

    override fun startDispatching() {
        loop.post {
            // Works only from Ready; a call while Working changes nothing, so payloads stored
            // during an upload wait for the next start.
            state.update { current ->
                if (current !is AnalyticsManager.State.Ready) return@update current
                val observers = clients.map { client ->
                    val dispatcher = Dispatcher(client, storage, loop)
                    val observer = StateObserver<Dispatcher.State> { onDispatcherChanged() }
                    dispatcher to observer
                }
                // The dispatchers are started inside the update, but start only posts to the loop,
                // so the first upload runs after the state is already Working.
                AnalyticsManager.State.Working(observers).also {
                    observers.forEach { (dispatcher, observer) ->
                        dispatcher.state.addObserver(observer, loop)
                        dispatcher.start()
                    }
                }
            }
        }
    }

    private fun onDispatcherChanged() {
        state.update { current ->
            if (current is AnalyticsManager.State.Working && current.observers.all { it.first.isDone }) {
                current.observers.forEach { (dispatcher, observer) -> dispatcher.state.removeObserver(observer) }
                AnalyticsManager.State.Ready.INSTANCE
            } else {
                current
            }
        }
    }

    private companion object {
        const val DEFAULT_BATCH = 100
    }
}

/**
 * Uploads the stored batches of one client, oldest first; a batch is deleted once the back-end
 * took it. It stops at the first failure or when nothing is left, and is then Done.
 */
internal class Dispatcher(
    private val client: AnalyticsClient,
    private val storage: EventStorage,
    private val loop: EventsLoop
) {
    sealed class State {
        object Dispatching : State()
        object Done : State()
    }

    /** Set once the last batch went or an upload failed. */
    @Volatile
    var isDone = false
        private set

    /**
     * Observed by the manager; changes once, from Dispatching to Done.
     */
    val state: MutableState<State> = MutableState.create(State.Dispatching)

    fun start() = loop.post { next() }

    private fun next() {
        // A null query result means nothing is stored for this tag, which ends the run.
        val (name, events) = storage.query(client.tag) ?: return finish()
        // An empty batch is deleted and skipped without a request.
        if (events.isEmpty()) {
            storage.delete(name)
            return next()
        }
        client.request(events, object : NetworkClient.Callback {
            // Results are posted back to the loop so storage is only touched from that loop, like
            // the rest of the upload steps.
            override fun onResponse(response: NetworkClient.Response) = loop.post {
                // A rejected batch stays stored and the run ends, so it is tried again on the next
                // start.
                if (response.isSuccessful) {
                    storage.delete(name)
                    next()
                } else {
                    AnalyticsKt.getAnalytics(Log).w("${client.tag} upload answered ${response.code}")
                    finish()
                }
            }

            override fun onFailure(e: IOException) = loop.post {
                AnalyticsKt.getAnalytics(Log).w("${client.tag} upload failed", e)
                finish()
            }
        })
    }

    /**
     * The flag is set before the state changes so observers that check isDone see it as true.
     */
    private fun finish() {
        isDone = true
        state.update { State.Done }
    }
}
