package com.zalsavel.payments.android.readers.core

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop

/**
 * DIY RequirementsChecker for filtering out the requirements of interest.
 *
 * It can wrap any [RequirementsChecker] - as a decorator or to compose the chain of filters.
 * It surfaces the state of the original [RequirementsChecker]
 * but with the requirements that aren't of interest being filtered out.
 */
class RequirementsFilter(
    private val requirements: List<Requirement>,
    checker: RequirementsChecker,
    loop: EventsLoop,
) : RequirementsChecker {
    /**
     * Starts denied on every requirement of interest until the wrapped checker reports.
     */
    private val state: MutableState<RequirementsChecker.State> =
        MutableState.create(RequirementsChecker.State.Denied(requirements))

    private val checkerObserver = object : StateObserver<RequirementsChecker.State> {
        override fun onNext(value: RequirementsChecker.State) {
            state.update { filterDenied(value) }
        }
    }

    private fun filterDenied(_state: RequirementsChecker.State): RequirementsChecker.State {
        // Granted passes through unchanged.
        if (_state !is RequirementsChecker.State.Denied) {
            return _state
        }
        // Denials outside the requirements of interest are dropped, keeping the wrapped checker's
        // order; if none remain, the result is Granted even though the source still denies others.
        val newState = _state.requirements.filter { requirements.contains(it) }
        return if (newState.isEmpty()) RequirementsChecker.State.Granted.INSTANCE else RequirementsChecker.State.Denied(newState)
    }

    init {
        checker.state.addObserver(checkerObserver, loop)
    }

    override fun getState(): com.zalsavel.android.commons.state.State<RequirementsChecker.State> = state
}
