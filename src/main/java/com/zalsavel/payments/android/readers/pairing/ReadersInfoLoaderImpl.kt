/*
 * Tracks the loading of paired readers as a state machine driven by external Start, Stop and
 * Forget actions and by internal actions converted from the states of a requirements checker and a
 * readers manager. Every action runs through a reducer chosen by the current state. After each
 * update, mutate compares the old and new states to subscribe to or unsubscribe from the two
 * dependencies, and sends a forget request when Readers moves to Forgetting. Public actions are
 * posted to the events loop, and both observers are registered with that same loop. Failed ignores
 * every action, so nothing leaves it.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.Action
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.Action.Start
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.Action.Stop
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.Error.Cancelled
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.Error.NotAuthenticated
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.CheckingRequirements
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Empty
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Failed
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Forgetting
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Initial
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Loading
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.Readers
import com.zalsavel.payments.android.readers.pairing.ReadersInfoLoader.State.RequirementsDenied

class ReadersInfoLoaderImpl @JvmOverloads constructor(
    private val eventsLoop: EventsLoop,
    private val requirementsChecker: RequirementsChecker,
    private val readersManager: ReadersManager,
    state: State = Initial.INSTANCE
) : ReadersInfoLoader {

    override fun action(action: Action) {
        // External actions are queued on the events loop instead of being reduced on the caller,
        // so they are ordered with the observer callbacks registered on that loop.
        eventsLoop.post {
            actionInternal(action)
        }
    }

    /**
     * Converts readers manager states into internal actions; Paused and Loading both become
     * Loading, so a paused manager shows as loading here.
     */
    private val readersManageObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(state: ReadersManager.State) {
            when (state) {
                is ReadersManager.State.NoUserProfile -> actionInternal(Action.Internal.NoUserProfile.INSTANCE)
                is ReadersManager.State.Paused -> actionInternal(Action.Internal.Loading.INSTANCE)
                is ReadersManager.State.Loading -> actionInternal(Action.Internal.Loading.INSTANCE)
                is ReadersManager.State.Empty -> actionInternal(Action.Internal.Empty.INSTANCE)
                is ReadersManager.State.HasReaders -> actionInternal(Action.Internal.Readers(state.readers))
            }
        }
    }

    /**
     * Converts requirement results into internal actions; a denial carries the denied requirements
     * into the new state.
     */
    private val requirementsCheckerObserver = object : StateObserver<RequirementsChecker.State> {
        override fun onNext(state: RequirementsChecker.State) {
            when (state) {
                is RequirementsChecker.State.Granted -> actionInternal(Action.Internal.RequirementsGranted.INSTANCE)
                is RequirementsChecker.State.Denied -> {
                    actionInternal(Action.Internal.RequirementsDenied(state.requirements))
                }
            }
        }
    }

    /**
     * The observer fields are declared above this one, so they are already initialized whenever
     * mutate runs as the change callback.
     */
    private val state: MutableState<State> = MutableState.create(state, ::mutate)
    override fun getState(): com.zalsavel.android.commons.state.State<State> = state

    /**
     * Computes the next state from the current one inside update and logs the old state, the new
     * state and the action.
     */
    private fun actionInternal(action: Action) {
        state.update {
            reduce(it, action).also { newState ->
                ReadersInfoLoaderKt.getReadersInfoLoader(Log).d("State: $it -> $newState. Action: $action")
            }
        }
    }

    /**
     * Each branch smart-casts the state, so overload resolution picks the matching reducer below;
     * an unlisted State subtype throws.
     */
    private fun reduce(state: State, action: Action): State = when (state) {
        is Initial -> reduce(state, action)
        is CheckingRequirements -> reduce(state, action)
        is RequirementsDenied -> reduce(state, action)
        is Loading -> reduce(state, action)
        is Empty -> reduce(state, action)
        is Readers -> reduce(state, action)
        is Forgetting -> reduce(state, action)
        is Failed -> reduce(state, action)
        else -> throw AssertionError(state)
    }

    /**
     * Only Start and Stop are valid here; internal actions cannot arrive because Initial
     * subscribes to nothing.
     */
    private fun reduce(initial: Initial, action: Action): State = when (action) {
        is Start -> CheckingRequirements.INSTANCE
        is Stop -> Failed(Cancelled)
        else -> throw InvalidActionError(initial, action)
    }

    /**
     * Waits for the requirements observer's first result; a readers manager action here would
     * throw, since that observer is not yet added.
     */
    private fun reduce(requirements: CheckingRequirements, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Internal.RequirementsGranted -> Loading.INSTANCE
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(requirements, action)
    }

    /**
     * A repeated denial replaces the stored requirements; a later grant resumes loading.
     */
    private fun reduce(denied: RequirementsDenied, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Internal.RequirementsGranted -> Loading.INSTANCE
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(denied, action)
    }

    /**
     * Loading and RequirementsGranted return the same instance, so mutate sees no flag change and
     * subscriptions stay as they are.
     */
    private fun reduce(loading: Loading, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Internal.Empty -> Empty.INSTANCE
        is Action.Internal.NoUserProfile -> Failed(NotAuthenticated)
        is Action.Internal.Loading -> loading
        is Action.Internal.Readers -> Readers(action.readers)
        is Action.Internal.RequirementsGranted -> loading
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(loading, action)
    }

    /**
     * A grant while Empty keeps the instance; a Loading action moves back to Loading.
     */
    private fun reduce(empty: Empty, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Internal.Empty -> empty
        is Action.Internal.NoUserProfile -> Failed(NotAuthenticated)
        is Action.Internal.Loading -> Loading.INSTANCE
        is Action.Internal.Readers -> Readers(action.readers)
        is Action.Internal.RequirementsGranted -> empty
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(empty, action)
    }

    /**
     * Each Readers action replaces the list wholesale, and a grant keeps the current instance.
     */
    private fun reduce(readers: Readers, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Forget -> if (readers.readers.any { it.tag == action.tag }) {
            Forgetting(action.tag, readers.readers)
        } else {
            readers
        }
        is Action.Internal.Empty -> Empty.INSTANCE
        is Action.Internal.NoUserProfile -> Failed(NotAuthenticated)
        is Action.Internal.Loading -> Loading.INSTANCE
        is Action.Internal.Readers -> Readers(action.readers)
        is Action.Internal.RequirementsGranted -> readers
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(readers, action)
    }

    /**
     * Forgetting ends only when the readers manager reports a new state; another Forget reaches
     * the else branch and throws.
     */
    private fun reduce(forgetting: Forgetting, action: Action): State = when (action) {
        is Stop -> Failed(Cancelled)
        is Action.Internal.Empty -> Empty.INSTANCE
        is Action.Internal.NoUserProfile -> Failed(NotAuthenticated)
        is Action.Internal.Loading -> Loading.INSTANCE
        is Action.Internal.Readers -> Readers(action.readers)
        is Action.Internal.RequirementsGranted -> forgetting
        is Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(forgetting, action)
    }

    /**
     * Every action returns the same instance, so a second Stop or a late observer callback changes
     * nothing.
     */
    private fun reduce(failed: Failed, action: Action): State = failed

    // Subscribes to or unsubscribes from the dependencies as the state changes
    internal fun mutate(oldState: State, newState: State) {
        // Acting only on flag edges avoids adding an observer twice: Loading to Readers changes no
        // flags, while Readers to Failed removes both observers.
        if (!oldState.listenToReadersManager && newState.listenToReadersManager) {
            readersManager.state.addObserver(readersManageObserver, eventsLoop)
        }

        if (oldState.listenToReadersManager && !newState.listenToReadersManager) {
            readersManager.state.removeObserver(readersManageObserver)
        }

        if (!oldState.listenToRequirementChecker && newState.listenToRequirementChecker) {
            requirementsChecker.state.addObserver(requirementsCheckerObserver, eventsLoop)
        }

        if (oldState.listenToRequirementChecker && !newState.listenToRequirementChecker) {
            requirementsChecker.state.removeObserver(requirementsCheckerObserver)
        }

        // Only this edge sends the forget request, and reduce for Readers creates it only for a
        // tag present in the list.
        if (oldState is Readers && newState is Forgetting) {
            readersManager.action(ReadersManager.Action.Forget(newState.tag))
        }
    }

    /**
     * True from Loading through Forgetting, the states that show the readers manager's results.
     */
    private val State.listenToReadersManager: Boolean
        get() = when (this) {
            is Initial -> false
            is CheckingRequirements -> false
            is RequirementsDenied -> false
            is Loading -> true
            is Empty -> true
            is Readers -> true
            is Forgetting -> true
            is Failed -> false
            else -> throw AssertionError(this)
        }

    /**
     * True in every state except Initial and Failed, so a denial can interrupt loading or a shown
     * list.
     */
    private val State.listenToRequirementChecker: Boolean
        get() = when (this) {
            is Initial -> false
            is CheckingRequirements -> true
            is RequirementsDenied -> true
            is Loading -> true
            is Empty -> true
            is Readers -> true
            is Forgetting -> true
            is Failed -> false
            else -> throw AssertionError(this)
        }

    /**
     * Extends AssertionError and names both the action and the state for the log.
     */
    private class InvalidActionError(state: State, action: Action) : AssertionError("Invalid action $action in state $state")
}
