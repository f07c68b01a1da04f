/*
 * Turns ReadersManager state into a list of per-reader update-notification states and exposes the
 * list as observable state. During construction the observer registers itself on the manager's
 * state, with callbacks delivered on the given EventsLoop. Each onNext folds the input into the
 * current value through reduce. When the manager has readers, each reader's previous entry,
 * matched by tag, is advanced by the reader's connection and software-update state. Entries that
 * come out NotUpdating are dropped, and an empty list collapses to Empty.
 */
package com.zalsavel.payments.android.readers.update

import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.ReaderSoftwareUpdateState
import com.zalsavel.payments.android.readers.update.UpdateNotificationState.InProgress
import com.zalsavel.payments.android.readers.update.UpdateNotificationState.NotUpdating
import com.zalsavel.payments.android.readers.update.UpdateNotificationState.Rebooting
import com.zalsavel.payments.android.readers.update.UpdateNotificationState.Success

internal class UpdateNotificationStateObserverImpl(manager: ReadersManager, loop: EventsLoop) :
        StateObserver<ReadersManager.State>,
        UpdateNotificationStateObserver {
    /**
     * Starts as Empty and changes only through onNext.
     */
    private val state: MutableState<UpdateNotificationStateObserver.State> =
            MutableState.create(UpdateNotificationStateObserver.State.Empty.INSTANCE)
    override fun getState(): com.zalsavel.android.commons.state.State<UpdateNotificationStateObserver.State> = state

    init {
        manager.state.addObserver(this, loop)
    }

    override fun onNext(input: ReadersManager.State) {
        // update passes the current value into reduce, so each result depends on both the previous
        // notifications and the new input.
        state.update { reduce(it, input) }
    }

    /**
     * Internal and free of side effects, so transitions can be driven directly without a manager.
     * A prior state that is neither Empty nor HasUpdates throws AssertionError.
     */
    internal fun reduce(state: UpdateNotificationStateObserver.State, input: ReadersManager.State): UpdateNotificationStateObserver.State = when (input) {
        is ReadersManager.State.HasReaders -> when (state) {
            is UpdateNotificationStateObserver.State.Empty -> onStateChanged(listOf(), input.readers)
            is UpdateNotificationStateObserver.State.HasUpdates -> onStateChanged(state.notifications, input.readers)
            else -> throw AssertionError(state)
        }
        else -> UpdateNotificationStateObserver.State.Empty.INSTANCE
    }

    private fun onStateChanged(notifications: List<UpdateNotificationState>, readerStates: List<CardReaderState>): UpdateNotificationStateObserver.State {
        // Readers without an existing notification start from NotUpdating; readers that end up NotUpdating are dropped
        val newNotifications = readerStates.asSequence()
                .map { reduce(notifications.firstOrNull { not -> it.tag == not.tag } ?: NotUpdating(it.tag), it) }
                .filter { it !is NotUpdating }
                .toList()

        // Readers missing from readerStates lose their entry, because only current readers are
        // mapped. For example, with prior [InProgress(a, 40)] and reader a connected and UpToDate,
        // the entry becomes NotUpdating, is filtered out, and the result is Empty.
        return if (newNotifications.isEmpty())
            UpdateNotificationStateObserver.State.Empty.INSTANCE
        else
            UpdateNotificationStateObserver.State.HasUpdates(newNotifications)
    }

    private fun reduce(state: UpdateNotificationState, readerState: CardReaderState): UpdateNotificationState {
        // A reader that disconnects drops to NotUpdating whatever its stage, so an update in
        // progress loses its notification on disconnect.
        return if (readerState !is CardReaderState.Connected)
            NotUpdating(state.tag)
        else when (state) {
            is NotUpdating -> reduce(state, readerState.updateState)
            is InProgress -> reduce(state, readerState.updateState)
            is Rebooting -> reduce(state, readerState.updateState)
            is Success -> reduce(state, readerState.updateState)
            else -> throw AssertionError(state)
        }
    }

    /**
     * Unknown and UpToDate keep the same instance. Failed maps to InProgress at 0, so a failure
     * shows up as progress restarting from zero rather than as its own state.
     */
    private fun reduce(updating: NotUpdating, state: ReaderSoftwareUpdateState): UpdateNotificationState {
        return when (state) {
            is ReaderSoftwareUpdateState.Unknown -> updating
            is ReaderSoftwareUpdateState.UpToDate -> updating
            is ReaderSoftwareUpdateState.InProgress -> InProgress(updating.tag, state.progress)
            is ReaderSoftwareUpdateState.Failed -> InProgress(updating.tag, 0)
            is ReaderSoftwareUpdateState.Rebooting -> Rebooting(updating.tag)
            else -> throw AssertionError(state)
        }
    }

    /**
     * Going straight to UpToDate without passing Rebooting yields NotUpdating, not Success, so no
     * success notification is shown for that update.
     */
    private fun reduce(inProgress: InProgress, state: ReaderSoftwareUpdateState): UpdateNotificationState {
        return when (state) {
            is ReaderSoftwareUpdateState.Unknown -> NotUpdating(inProgress.tag)
            is ReaderSoftwareUpdateState.UpToDate -> NotUpdating(inProgress.tag)
            is ReaderSoftwareUpdateState.InProgress -> InProgress(inProgress.tag, state.progress)
            is ReaderSoftwareUpdateState.Failed -> InProgress(inProgress.tag, 0)
            is ReaderSoftwareUpdateState.Rebooting -> Rebooting(inProgress.tag)
            else -> throw AssertionError(state)
        }
    }

    /**
     * Success is reached only through Rebooting followed by UpToDate. For example, InProgress(t,
     * 100) becomes Rebooting(t) and then Success(t). A repeated Rebooting keeps the same instance.
     */
    private fun reduce(rebooting: Rebooting, state: ReaderSoftwareUpdateState): UpdateNotificationState {
        return when (state) {
            is ReaderSoftwareUpdateState.Unknown -> NotUpdating(rebooting.tag)
            is ReaderSoftwareUpdateState.UpToDate -> Success(rebooting.tag)
            is ReaderSoftwareUpdateState.InProgress -> InProgress(rebooting.tag, state.progress)
            is ReaderSoftwareUpdateState.Failed -> InProgress(rebooting.tag, 0)
            is ReaderSoftwareUpdateState.Rebooting -> rebooting
            else -> throw AssertionError(state)
        }
    }

    /**
     * Success lasts for a single input. The next input from a still-connected reader turns it into
     * NotUpdating, which onStateChanged then drops.
     */
    private fun reduce(success: Success, state: ReaderSoftwareUpdateState): UpdateNotificationState {
        return NotUpdating(success.tag)
    }
}
