/*
 * Combines location, Bluetooth and login status into one requirements state, which by default
 * starts with every requirement denied. Three observers, registered on the given events loop at
 * construction, pass each new upstream value to a matching reduce overload. That overload turns
 * the value into lists of granted and denied requirements. Grants are applied before denials. When
 * the denied list becomes empty, the state collapses to Granted, and a later denial reopens it as
 * Denied with that single requirement.
 */
package com.zalsavel.payments.android.readers.core

import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.core.LocationInfo

/**
 * This state tracks if the app has:
 * 1. User-allowed location service and application itself
 * 2. User-enabled Bluetooth
 * 3. User is logged in.
 */
class RequirementsCheckerImpl @JvmOverloads constructor(
    auth: ZalsaVelAuth,
    info: LocationInfo,
    bluetooth: Bluetooth,
    loop: EventsLoop,
    initialState: RequirementsChecker.State = RequirementsChecker.State.Denied(Requirement.values().toList()),
) : RequirementsChecker {

    /**
     * Denied marks only the permission as missing and leaves LocationEnabled as it was, so its
     * status from an earlier update stays. Disabled grants the permission but denies
     * LocationEnabled, and Enabled grants both.
     */
    private fun reduce(oldState: RequirementsChecker.State, state: LocationInfo.State): RequirementsChecker.State {
        return when (state) {
            is LocationInfo.State.Denied -> {
                oldState.onRequirementChanged(
                    listOf(),
                    listOf(Requirement.FineLocationPermission),
                )
            }

            is LocationInfo.State.Disabled -> {
                oldState.onRequirementChanged(
                    listOf(Requirement.FineLocationPermission),
                    listOf(Requirement.LocationEnabled),
                )
            }

            is LocationInfo.State.Enabled -> {
                oldState.onRequirementChanged(
                    listOf(
                        Requirement.LocationEnabled,
                        Requirement.FineLocationPermission,
                    ),
                    listOf(),
                )
            }
            else -> throw AssertionError(state)
        }
    }

    /**
     * Any Bluetooth state other than Disabled counts as granting BluetoothEnabled.
     */
    private fun reduce(oldState: RequirementsChecker.State, state: Bluetooth.State): RequirementsChecker.State {
        return if (state is Bluetooth.State.Disabled) {
            oldState.onRequirementChanged(
                listOf(),
                listOf(Requirement.BluetoothEnabled),
            )
        } else {
            oldState.onRequirementChanged(
                listOf(Requirement.BluetoothEnabled),
                listOf(),
            )
        }
    }

    /**
     * A null config denies Authentication; any non-null config grants it whatever its contents.
     */
    private fun reduce(oldState: RequirementsChecker.State, config: UserConfig?): RequirementsChecker.State {
        return if (config == null) {
            oldState.onRequirementChanged(
                listOf(),
                listOf(Requirement.Authentication),
            )
        } else {
            oldState.onRequirementChanged(
                listOf(Requirement.Authentication),
                listOf(),
            )
        }
    }

    /**
     * Folds the grants, then the denials, over the receiver; each step returns a new state value.
     * Example: Denied([FineLocationPermission, BluetoothEnabled]) with granted
     * [FineLocationPermission] and no denials yields Denied([BluetoothEnabled]).
     */
    private fun RequirementsChecker.State.onRequirementChanged(
        granted: List<Requirement>,
        denied: List<Requirement>,
    ): RequirementsChecker.State {
        return granted
            .fold(this) { state, requirement ->
                state.onRequirementGranted(requirement)
            }
            .let {
                denied.fold(it) { state, requirement ->
                    state.onRequirementDenied(requirement)
                }
            }
    }

    private fun RequirementsChecker.State.onRequirementGranted(requirement: Requirement): RequirementsChecker.State {
        return when (this) {
            is RequirementsChecker.State.Granted -> this
            is RequirementsChecker.State.Denied -> {
                // Removing a requirement that is absent leaves the list as it was. Once the last
                // one is removed, the shared Granted instance is returned instead of an empty
                // Denied.
                val newState = requirements - requirement

                if (newState.isEmpty()) RequirementsChecker.State.Granted.INSTANCE else RequirementsChecker.State.Denied(newState.distinctAndSort())
            }
            else -> throw AssertionError(this)
        }
    }

    private fun RequirementsChecker.State.onRequirementDenied(requirement: Requirement): RequirementsChecker.State {
        return when (this) {
            is RequirementsChecker.State.Granted -> {
                // Leaving Granted, the denied list holds just this one requirement.
                RequirementsChecker.State.Denied(listOf(requirement))
            }

            is RequirementsChecker.State.Denied -> {
                // A requirement already listed is not added twice, and the existing state object
                // is returned unchanged.
                if (!requirements.contains(requirement)) {
                    RequirementsChecker.State.Denied(
                        (requirements + requirement).distinctAndSort(),
                    )
                } else {
                    this
                }
            }
            else -> throw AssertionError(this)
        }
    }

    private fun List<Requirement>.distinctAndSort(): List<Requirement> {
        // Orders by enum declaration, so the same set of requirements yields the same list
        // whatever order the updates arrived in.
        return distinct().sortedBy { it.ordinal }
    }

    /**
     * Holds the combined result; each update is reduced from the previous value rather than
     * recomputed from all sources.
     */
    private val state: MutableState<RequirementsChecker.State> = MutableState.create(initialState)

    private val bluetoothStateObserver = object : StateObserver<Bluetooth.State> {
        override fun onNext(value: Bluetooth.State) {
            // The update lambda receives the current state, so each reduction builds on everything
            // reported so far.
            state.update { reduce(it, value) }
        }
    }

    private val locationInfoStateObserver = object : StateObserver<LocationInfo.State> {
        override fun onNext(value: LocationInfo.State) {
            state.update { reduce(it, value) }
        }
    }

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            state.update { reduce(it, value) }
        }
    }

    /**
     * Each source touches only its own requirements, so the combined state does not depend on the
     * order in which these sources report.
     */
    init {
        info.state.addObserver(locationInfoStateObserver, loop)

        bluetooth.state.addObserver(bluetoothStateObserver, loop)

        auth.userConfigState.addObserver(userConfigObserver, loop)
    }

    /**
     * Hands out the mutable holder through the read-only State type.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<RequirementsChecker.State> = state
}
