/*
 * Runs a state machine for the signed-in user's card readers. Every action is posted to the events
 * loop, reduced by the reducer for the current state, and then applied through mutate. Profile
 * changes arrive as ProfileStateChanged through the user config observer. Reader connection
 * changes arrive as ReaderStateChanged through readerConnectionObserver. On each transition,
 * mutate restores readers from storage, attaches or detaches per-reader observers, registers
 * readers with the state managers and publishes the new state to the available readers holder.
 */
package com.zalsavel.payments.android.readers.manager

import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.pairing.PairingManager
import com.zalsavel.payments.android.readers.storage.ReadersStorage

internal class ReadersManagerImpl(
    private val stateManagers: List<ReaderStateManager>,
    private val transactionsManager: TransactionsManager,
    private val availableReadersHolder: AvailableReadersHolder,
    private val readersStorage: ReadersStorage,
    private val readersFactory: (tag: String, info: CardReaderInfo) -> Reader,
    private val readerObserversFactory: (tag: String, info: CardReaderInfo, reader: Reader) -> CardReaderStateObserver,
    pairingManagerFactory: (ReadersManager) -> PairingManager,
    userConfigState: State<UserConfig>,
    private val eventsLoop: EventsLoop
) : ReadersManager {

    /**
     * The state starts as Initial, and mutate is handed in as the transition callback that
     * receives the old and new state of each update.
     */
    private val state = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial.INSTANCE, ::mutate)
    override fun getState(): com.zalsavel.android.commons.state.State<ReadersManager.State> = state
    private val pairingManager: PairingManager = pairingManagerFactory(this)

    override fun getPairingManager(): PairingManager = pairingManager

    override fun getTransactionsManager(): TransactionsManager = transactionsManager

    /**
     * Attached to each added reader's observer state in mutateReaders and detached in stopReaders
     * or mutateReaders, so only tracked readers feed ReaderStateChanged actions.
     */
    private val readerConnectionObserver = object : StateObserver<CardReaderState> {
        override fun onNext(value: CardReaderState) {
            action(ReadersManager.Action.ReaderStateChanged(value))
        }
    }
    // The profile is null while nobody is logged in (ProfileStateChanged takes a null user).
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            action(ReadersManager.Action.ProfileStateChanged(value))
        }
    }

    init {
        // From here on, every profile change becomes a ProfileStateChanged action, including the
        // null sent when nobody is logged in.
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Posting instead of updating in place makes reduce and mutate run one action at a time on the
     * events loop, in posting order; actions posted from inside mutate run after the current
     * update.
     */
    override fun action(action: ReadersManager.Action) {
        eventsLoop.post {
            state.update {
                it.reduce(action).also { newState ->
                    ReadersManagerKt.getReadersManager(Log).d("State: $it -> $newState Action: $action")
                }
            }
        }
    }

    /**
     * Dispatches to the reducer for the concrete state; a state type not listed here is treated as
     * impossible and raises an AssertionError.
     */
    internal fun ReadersManager.State.reduce(action: ReadersManager.Action): ReadersManager.State = when (this) {
        is ReadersManager.State.Initial -> reduce(action)
        is ReadersManager.State.Paused -> reduce(action)
        is ReadersManager.State.NoUserProfile -> reduce(action)
        is ReadersManager.State.Loading -> reduce(action)
        is ReadersManager.State.Empty -> reduce(action)
        is ReadersManager.State.HasReaders -> reduce(action)
        else -> throw AssertionError(this)
    }

    /**
     * Initial means not started. A user arriving first parks in Paused, so ProfileStateChanged(u)
     * then Start goes Initial, Paused(u), Loading(u).
     */
    private fun ReadersManager.State.Initial.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Start -> ReadersManager.State.NoUserProfile.INSTANCE
        is ReadersManager.Action.ProfileStateChanged -> when (action.user) {
            null -> this
            else -> ReadersManager.State.Paused(action.user)
        }
        else -> this
    }

    /**
     * Started without a user; the first non-null user begins loading.
     */
    private fun ReadersManager.State.NoUserProfile.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Stop -> ReadersManager.State.Initial.INSTANCE
        is ReadersManager.Action.ProfileStateChanged -> when (action.user) {
            null -> this
            else -> ReadersManager.State.Loading(action.user)
        }
        else -> this
    }

    /**
     * Has a user but is not started; losing the user drops back to Initial, and a new user
     * replaces the parked one.
     */
    private fun ReadersManager.State.Paused.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Start -> ReadersManager.State.Loading(user)
        is ReadersManager.Action.ProfileStateChanged -> when (action.user) {
            null -> ReadersManager.State.Initial.INSTANCE
            else -> ReadersManager.State.Paused(action.user)
        }
        else -> this
    }

    /**
     * Waits for the RestoreReaders that mutate posts when entering Loading.
     */
    private fun ReadersManager.State.Loading.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Stop -> ReadersManager.State.Paused(user)
        is ReadersManager.Action.ProfileStateChanged -> when {
            action.user == null -> ReadersManager.State.NoUserProfile.INSTANCE
            // A user whose info or transaction config hash changed restarts loading, so mutate
            // queries storage again for the new user.
            !action.user.isHashEquals(user) -> ReadersManager.State.Loading(action.user)
            else -> this
        }
        is ReadersManager.Action.RestoreReaders -> when {
            // A restore built for an earlier user is ignored, because the newer Loading has
            // already posted its own restore.
            !action.user.isHashEquals(user) -> this
            else -> {
                // Keeps only stored readers whose model matches one of the user's supported reader
                // identifiers, and all of them start Disconnected.
                val newReaders = action.readers
                    .filter { (_, info) -> user.transactionConfig.supportedReaders.any(info.model::hasIdentifier) }
                    .map { (tag, info) -> CardReaderState.Disconnected(tag, info) }
                when {
                    newReaders.isEmpty() -> ReadersManager.State.Empty(user)
                    else -> {
                        val observers = newReaders.map {
                            // Each restored reader gets a fresh Reader and observer; with a
                            // repeated tag, toMap keeps the last pair while both states stay in
                            // the list.
                            it.tag to readerObserversFactory(it.tag, it.info, readersFactory(it.tag, it.info))
                        }.toMap()
                        // Going from Loading to HasReaders makes mutate treat every reader here as
                        // newly added.
                        ReadersManager.State.HasReaders(user, newReaders, observers)
                    }
                }
            }
        }
        else -> this
    }

    /**
     * Forget, RestoreReaders and any other action not handled here throw InvalidActionError.
     */
    private fun ReadersManager.State.Empty.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Stop -> ReadersManager.State.Paused(user)
        is ReadersManager.Action.ProfileStateChanged -> when {
            action.user == null -> ReadersManager.State.NoUserProfile.INSTANCE
            // The same user with unchanged hashes still replaces the stored user object.
            !action.user.isHashEquals(user) -> ReadersManager.State.Loading(action.user)
            else -> ReadersManager.State.Empty(action.user)
        }
        is ReadersManager.Action.Start -> this
        is ReadersManager.Action.ReaderStateChanged -> this
        is ReadersManager.Action.Save -> {
            val state = CardReaderState.Disconnected(action.tag, action.info)
            // Unlike a restore, a saved reader keeps the Reader instance carried by the action.
            val cardReaderStateObserver = readerObserversFactory(state.tag, state.info, action.reader)
            ReadersManager.State.HasReaders(
                user,
                listOf(state),
                mapOf(action.tag to cardReaderStateObserver)
            )
        }
        else -> throw InvalidActionError(this, action)
    }

    private fun ReadersManager.State.HasReaders.reduce(action: ReadersManager.Action) = when (action) {
        is ReadersManager.Action.Stop -> ReadersManager.State.Paused(user)
        is ReadersManager.Action.ProfileStateChanged -> when {
            null == action.user -> ReadersManager.State.NoUserProfile.INSTANCE
            // Only a different user UUID reloads; the same user with a changed config keeps the
            // current readers and observers.
            action.user.userInfo.userUUID != user.userInfo.userUUID -> ReadersManager.State.Loading(action.user)
            else -> ReadersManager.State.HasReaders(action.user, readers, observers)
        }
        is ReadersManager.Action.Start -> this
        is ReadersManager.Action.Save -> when {
            // Saving a tag that already exists is ignored, so its existing observer is not
            // replaced.
            action.tag in observers.keys -> this
            else -> {
                val state = CardReaderState.Disconnected(action.tag, action.info)
                val cardReaderStateObserver = readerObserversFactory(state.tag, state.info, action.reader)
                ReadersManager.State.HasReaders(
                    user,
                    readers + state,
                    observers + (action.tag to cardReaderStateObserver)
                )
            }
        }
        is ReadersManager.Action.Forget -> when (readers.find { it.tag == action.tag }?.info?.capabilities?.isIntegratedReader) {
            // Integrated readers and unknown tags are never forgotten.
            true, null -> this
            false -> {
                val newObservers = observers.filterKeys { it != action.tag }
                val newReaders = readers.filter { it.tag != action.tag }
                when {
                    // Forgetting the last reader moves to Empty, and mutate then disables it in
                    // storage and destroys its observer.
                    newObservers.isEmpty() -> ReadersManager.State.Empty(user)
                    else -> ReadersManager.State.HasReaders(user, newReaders, newObservers)
                }
            }
        }
        is ReadersManager.Action.ReaderStateChanged -> {
            val newState = action.state
            val newReaders = readers.updateStates(newState)
            // A disabled, non-integrated reader that reports Disconnected is removed from both the
            // readers and the observers, just as Forget removes it.
            val (newObservers, finalReaders) = if (
                newState is CardReaderState.Disconnected &&
                newState.disabled &&
                !newState.info.capabilities.isIntegratedReader
            ) {
                observers.filterKeys { it != newState.tag } to readers.filter { it.tag != newState.tag }
            } else {
                observers to newReaders
            }
            // Becomes Empty when the last observer is removed, for example after the only external
            // reader reports disabled.
            if (newObservers.isEmpty()) ReadersManager.State.Empty(user) else ReadersManager.State.HasReaders(
                user,
                finalReaders,
                newObservers
            )
        }
        else -> throw InvalidActionError(this, action)
    }

    /**
     * Performs the side effects of a transition after the reducer has chosen the new state, based
     * on the pair of states.
     */
    internal fun mutate(oldState: ReadersManager.State, newState: ReadersManager.State) {

        when (newState) {
            is ReadersManager.State.Loading -> {
                when {
                    // Loading to Loading is expected only when a user hash changed, which is the
                    // one case where that reducer builds a new Loading.
                    oldState is ReadersManager.State.Loading && newState.user.isHashEquals(oldState.user) -> {
                        throw AssertionError("Transition should never happen")
                    }
                    // Reloading for a new user stops the old readers without disabling them in
                    // storage.
                    oldState is ReadersManager.State.HasReaders -> stopReaders(oldState.readers, oldState.observers)
                }
                // The restore is tagged with the user so that the Loading reducer can drop it if
                // another user arrives first.
                action(ReadersManager.Action.RestoreReaders(readersStorage.query(), newState.user))
            }
            is ReadersManager.State.HasReaders -> {
                // From Empty or Loading there are no previous readers, so every reader in the new
                // state is treated as added.
                when (oldState) {
                    is ReadersManager.State.HasReaders -> mutateReaders(
                        oldState.readers,
                        newState.readers,
                        oldState.observers,
                        newState.observers
                    )
                    is ReadersManager.State.Empty, is ReadersManager.State.Loading -> mutateReaders(
                        emptyList(),
                        newState.readers,
                        emptyMap(),
                        newState.observers
                    )
                    else -> Unit
                }
            }
            is ReadersManager.State.Empty -> {
                when (oldState) {
                    is ReadersManager.State.HasReaders -> mutateReaders(oldState.readers, emptyList(), oldState.observers, emptyMap())
                    else -> Unit
                }
            }
            is ReadersManager.State.Paused,
            is ReadersManager.State.NoUserProfile,
            is ReadersManager.State.Initial -> when (oldState) {
                is ReadersManager.State.HasReaders -> stopReaders(oldState.readers, oldState.observers)
                else -> Unit
            }
        }

        // The holder receives every new state after the reader side effects for it have run.
        availableReadersHolder.map(newState)
    }

    /**
     * Tears down every reader in the list but leaves storage untouched, so the same readers can be
     * restored on the next Loading.
     */
    private fun stopReaders(oldReaderStates: List<CardReaderState>, oldObservers: Map<String, CardReaderStateObserver>) {
        oldReaderStates
            .asSequence()
            .map { it.tag }
            .map { tag -> tag to (oldObservers[tag] ?: throw AssertionError()) }
            .forEach { (tag, observers) ->
                stateManagers.forEach { it.forget(tag) }
                // The connection observer is detached before Destroy is sent, so state changes
                // emitted during teardown are not reduced as ReaderStateChanged.
                observers.state.removeObserver(readerConnectionObserver)
                observers.action(CardReaderStateObserver.Action.Destroy.INSTANCE)
            }
    }

    private fun mutateReaders(
        oldReaderStates: List<CardReaderState>,
        newReaderStates: List<CardReaderState>,
        oldObservers: Map<String, CardReaderStateObserver>,
        newObservers: Map<String, CardReaderStateObserver>
    ) {

        // Diffs by tag. With old [A, B] and new [B, C], A is disabled, forgotten and destroyed, C
        // is stored and registered, and B is left alone.
        oldReaderStates
            .asSequence()
            .filterNot { state -> newReaderStates.any { it.tag == state.tag } }
            .forEach { state ->
                readersStorage.disable(state.tag)
                stateManagers.forEach { it.forget(state.tag) }
                // Every removed reader must have an old observer, otherwise an AssertionError is
                // raised.
                val observers = oldObservers[state.tag] ?: throw AssertionError()
                observers.state.removeObserver(readerConnectionObserver)
                observers.action(CardReaderStateObserver.Action.Destroy.INSTANCE)
            }

        // Added readers are written back through replace, which also rewrites readers that were
        // just restored from storage.
        newReaderStates
            .asSequence()
            .filterNot { state -> oldReaderStates.any { it.tag == state.tag } }
            .forEach { state ->
                readersStorage.replace(state.tag, state.info)
                val observers = newObservers[state.tag]
                // A reader without an observer is stored but not watched or registered with the
                // state managers.
                if (observers != null) {
                    observers.state.addObserver(readerConnectionObserver, eventsLoop)
                    stateManagers.forEach { it.register(state.tag, state.info.model, observers.reader) }
                }
            }
    }

    // Replaces the reader's state; a disabled non-integrated reader is dropped instead
    private fun List<CardReaderState>.updateStates(state: CardReaderState): List<CardReaderState> {

        // The matching entry is removed and the new state is appended, so an updated reader moves
        // to the end: [A, B] with A changed gives [B, A]. An unknown tag is simply appended.
        val newReaders = asSequence().filterNot { it.tag == state.tag }

        return when {
            (state) !is CardReaderState.Disconnected -> newReaders + state
            !state.disabled -> newReaders + state
            state.info.capabilities.isIntegratedReader -> newReaders + state
            else -> newReaders
        }.toList()
    }

    /**
     * Users count as equal when both their info hash and their transaction config hash match; no
     * other fields are compared.
     */
    private fun UserConfig.isHashEquals(other: UserConfig) = when {
        userInfoHash != other.userInfoHash -> false
        transactionConfigHash != other.transactionConfigHash -> false
        else -> true
    }
}
