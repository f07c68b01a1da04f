/*
 * Drives a card reader through a multi-step bonding exchange as a state machine and publishes a
 * simpler progress state. Public actions and reader state reports become Action values;
 * actionInternal reduces the current State with the action, and the mutate callback then runs the
 * side effects for the state just entered. Those effects include sending the next reader command,
 * storing the derived secret and saving the reader with the manager. One secret generator object
 * carries values from one step to the next, and the reader's state observer feeds its reports back
 * as actions. Leaving the reader-bound states removes that observer, and a failure also
 * disconnects the reader.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.pairing.ReaderBonder
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage

/**
 * Lets the nested State type be named without its outer class; in this file Error means
 * ReaderBonder.Error, not Kotlin's own Error.
 */
private typealias State = ReaderBonderV2.State
private typealias Error = ReaderBonder.Error

internal class ReaderBonderV2 @JvmOverloads constructor(
    private val manager: ReadersManager,
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop,
    private val tag: String,
    private val readerFactory: () -> Reader,
    state: State = State.Initial
) : ReaderBonder {

    /**
     * Fetched once from keysStorage and shared by every step, so values handed to it in earlier
     * mutate branches are still there when later branches read from it.
     */
    private val secretGenerator: DatecsSecretGenerator = keysStorage
        .secretGenerator()

    /**
     * Internal machine state; mutate is registered as its change callback and receives the
     * previous and next values to run entry side effects.
     */
    internal val stateInternal: MutableState<State> = MutableState
        .create<State>(state, ::mutate)

    /**
     * Public view for callers; it starts at the public Initial even when the constructor gets
     * another internal state, and only mutate updates it.
     */
    private val state: MutableState<ReaderBonder.State> = MutableState
        .create(ReaderBonder.State.Initial.INSTANCE)
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderBonder.State> = state

    /**
     * Public actions are never reduced on the caller's thread; they are wrapped and queued on the
     * events loop.
     */
    override fun action(action: ReaderBonder.Action) {
        post(Action.ReaderBonderAction(action = action))
    }

    /**
     * Used for public actions and for failures detected inside mutate, so those are reduced in a
     * later loop task instead of inside the transition being applied.
     */
    private fun post(action: Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Reduces synchronously; the reader observer calls it directly. The log line prints old state,
     * new state and action through the toString overrides.
     */
    internal fun actionInternal(action: Action) {
        stateInternal.update { state ->
            reduce(state, action).apply {
                ReaderBonderV2Kt.getDatecsV2Bonder(Log).d("State: $state -> $this. Action: ${action.toString()}")
            }
        }
    }

    /**
     * Dispatches to the overload for the current state's type; each overload lists the actions
     * that state accepts and throws InvalidTransitionError for any other.
     */
    private fun reduce(state: State, action: Action): State = when (state) {
        is State.Initial -> reduce(state, action)
        is State.Connecting -> reduce(state, action)
        is State.StartingPairing -> reduce(state, action)
        is State.SharingConfirm -> reduce(state, action)
        is State.SharingNonce -> reduce(state, action)
        is State.StartingCodeComparison -> reduce(state, action)
        is State.ConfirmCode -> reduce(state, action)
        is State.ConfirmCodeOnReader -> reduce(state, action)
        is State.Finalizing -> reduce(state, action)
        is State.SetEncryption -> reduce(state, action)
        is State.FetchingInfo -> reduce(state, action)
        is State.Failed -> reduce(state, action)
        is State.Done -> reduce(state, action)
    }

    /**
     * Only Start and Stop are accepted. Start builds a fresh reader through readerFactory; Stop
     * before starting ends in Failed(Cancelled) with no reader to disconnect.
     */
    private fun reduce(initial: State.Initial, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Start -> State.Connecting(reader = readerFactory())
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(initial, action)
        }
        else -> throw InvalidTransitionError(initial, action)
    }

    /**
     * From here on, every reader-bound state maps Stop to Cancelled, ConnectionLost to
     * TransportError and InvalidHardware to InvalidHardware. Connected arrives when the reader
     * reports Unauthorized and carries the same reader into StartingPairing.
     */
    private fun reduce(connecting: State.Connecting, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(connecting, action)
        }
        is Action.Connected -> State.StartingPairing(connecting.reader)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(connecting, action)
    }

    /**
     * PairingStarted carries the reader's key into SharingConfirm; Action.Failed passes its error
     * through unchanged.
     */
    private fun reduce(pairing: State.StartingPairing, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(pairing, action)
        }
        is Action.PairingStarted -> State.SharingConfirm(key = action.key, reader = pairing.reader)
        is Action.Failed -> State.Failed(error = action.error)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(pairing, action)
    }

    /**
     * The reader's confirm value moves into SharingNonce. Action.Failed here is what mutate posts
     * with InvalidPublicKey when the generator refuses the key held by this state.
     */
    private fun reduce(confirm: State.SharingConfirm, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(confirm, action)
        }
        is Action.ConfirmShared -> State.SharingNonce(
            confirm = action.confirm,
            reader = confirm.reader
        )
        is Action.Failed -> State.Failed(error = action.error)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(confirm, action)
    }

    /**
     * The reader's nonce moves into StartingCodeComparison, whose entry effect validates it.
     */
    private fun reduce(nonce: State.SharingNonce, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(nonce, action)
        }
        is Action.NonceShared -> State.StartingCodeComparison(
            nonce = action.nonce,
            reader = nonce.reader
        )
        is Action.Failed -> State.Failed(error = action.error)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(nonce, action)
    }

    /**
     * The code carried by DisplayingCheckValue is filled in by the observer from the generator,
     * not from the reader. Action.Failed here is the InvalidNonce failure posted by mutate.
     */
    private fun reduce(comparison: State.StartingCodeComparison, action: Action): State =
        when (action) {
            is Action.ReaderBonderAction -> when (action.action) {
                is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
                else -> throw InvalidTransitionError(comparison, action)
            }
            is Action.DisplayingCheckValue -> State.ConfirmCode(
                code = action.code,
                reader = comparison.reader
            )
            is Action.Failed -> State.Failed(error = action.error)
            is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
            is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
            else -> throw InvalidTransitionError(comparison, action)
        }

    /**
     * Waits for the user: the public ConfirmCode action keeps the same code and reader in
     * ConfirmCodeOnReader. The reader may still reject or time out first, giving CodeRejected or
     * ConfirmCodeTimeout. Action.Failed is not accepted in this state.
     */
    private fun reduce(code: State.ConfirmCode, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            is ReaderBonder.Action.ConfirmCode -> State.ConfirmCodeOnReader(
                code = code.code,
                reader = code.reader
            )
            else -> throw InvalidTransitionError(code, action)
        }
        is Action.CheckValueRejected -> State.Failed(error = Error.CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(error = Error.ConfirmCodeTimeout)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(code, action)
    }

    /**
     * Only the reader's CheckValueConfirmed leads on, to Finalizing, whose entry sends the
     * finalize command.
     */
    private fun reduce(reader: State.ConfirmCodeOnReader, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(reader, action)
        }
        is Action.CheckValueConfirmed -> State.Finalizing(reader = reader.reader)
        is Action.CheckValueRejected -> State.Failed(error = Error.CodeRejected)
        is Action.CheckValueTimeout -> State.Failed(error = Error.ConfirmCodeTimeout)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(reader, action)
    }

    /**
     * PairingFinished moves to SetEncryption, whose entry stores the secret.
     */
    private fun reduce(finalizing: State.Finalizing, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(finalizing, action)
        }
        is Action.PairingFinished -> State.SetEncryption(reader = finalizing.reader)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(finalizing, action)
    }

    /**
     * The reader reporting its Unknown state advances to FetchingInfo; Action.Failed here is the
     * NoEncryption failure posted by mutate.
     */
    private fun reduce(encryption: State.SetEncryption, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(encryption, action)
        }
        is Action.ReaderUnknown -> State.FetchingInfo(reader = encryption.reader)
        is Action.Failed -> State.Failed(error = action.error)
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(encryption, action)
    }

    /**
     * The info reported with the reader's NotConfigured state completes bonding; Done takes the
     * constructor's tag.
     */
    private fun reduce(info: State.FetchingInfo, action: Action): State = when (action) {
        is Action.ReaderBonderAction -> when (action.action) {
            is ReaderBonder.Action.Stop -> State.Failed(error = Error.Cancelled)
            else -> throw InvalidTransitionError(info, action)
        }
        is Action.ReaderInfo -> State.Done(
            tag = tag,
            info = action.info,
            reader = info.reader
        )
        is Action.ConnectionLost -> State.Failed(error = Error.TransportError)
        is Action.InvalidHardware -> State.Failed(error = Error.InvalidHardware)
        else -> throw InvalidTransitionError(info, action)
    }

    /**
     * Terminal: every action, Stop included, returns the same Failed instance, so nothing is
     * thrown after a failure.
     */
    private fun reduce(failed: State.Failed, action: Action): State = failed

    /**
     * Terminal like Failed; later actions leave Done unchanged.
     */
    private fun reduce(done: State.Done, action: Action): State = done

    /**
     * Each block fires only when the state type changes into its type, so an update that keeps the
     * same type never repeats a command. The blocks run in order, and the public state is set
     * last, after this transition's commands and posts have been issued.
     */
    private fun mutate(previous: State, next: State) {
        if (previous !is State.Connecting && next is State.Connecting) {
            // Observing starts before Connect is sent, so state changes caused by Connect reach
            // the observer.
            next.reader.state.addObserver(readerStateObserver, eventsLoop)
            next.reader.command(ManagerReaderCommand.Connect)
        }

        if (previous !is State.StartingPairing && next is State.StartingPairing) {
            // Sends the generator's public key; the reader's own key later comes back through
            // PairingStarted.
            next.reader.command(DatecsReaderCommand.StartPairing(secretGenerator.publicKey))
        }

        if (previous !is State.SharingConfirm && next is State.SharingConfirm) {
            // If the generator refuses the reader's key, no command is sent and the posted failure
            // becomes Failed(InvalidPublicKey) in SharingConfirm.
            if (secretGenerator.remotePublicKey(next.key)) {
                next.reader.command(DatecsReaderCommand.ShareConfirm(secretGenerator.confirmValue()))
            } else {
                post(Action.Failed(error = Error.InvalidPublicKey))
            }
        }

        if (previous !is State.SharingNonce && next is State.SharingNonce) {
            // The reader's confirm value is handed to the generator before the generator's nonce
            // is sent.
            secretGenerator.remoteConfirmValue(next.confirm)
            next.reader.command(DatecsReaderCommand.ShareNonce(secretGenerator.nonce))
        }

        if (previous !is State.StartingCodeComparison && next is State.StartingCodeComparison) {
            // On false the check value is never requested and the posted failure becomes
            // Failed(InvalidNonce).
            if (secretGenerator.validate(next.nonce)) {
                next.reader.command(DatecsReaderCommand.DisplayCheckValue)
            } else {
                post(Action.Failed(error = Error.InvalidNonce))
            }
        }


        // Reached only after the reader confirmed the check value, so isConfirmed is fixed to
        // true; kcv comes from the generator.
        if (previous !is State.Finalizing && next is State.Finalizing) {
            next.reader.command(
                DatecsReaderCommand.FinalizeBonding(
                    isConfirmed = true,
                    kcv = secretGenerator.secretKCV()
                )
            )
        }

        if (previous !is State.SetEncryption && next is State.SetEncryption) {

            // Save secret key after finalizing pairing step.
            keysStorage.add(tag, secretGenerator.secret())

            // Reads back the encryption for the tag just written; if it is null the reader is not
            // configured and the run fails with NoEncryption.
            val encryption = keysStorage.encryption(tag)

            if (encryption != null) {
                next.reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            } else {
                post(Action.Failed(error = Error.NoEncryption))
            }
        }

        if (previous !is State.FetchingInfo && next is State.FetchingInfo) {
            next.reader.command(ManagerReaderCommand.GetInfo)
        }

        if (previous !is State.Done && next is State.Done) {
            // Hands the tag, the fetched info and the reader to the manager; this class sends no
            // Disconnect on Done.
            manager.action(ReadersManager.Action.Save(next.tag, next.info, next.reader))
        }

        // Leaving the reader-bound states: stop observing, and disconnect on failure.
        if (previous is WithReader && next !is WithReader) {
            previous.reader.state.removeObserver(readerStateObserver)

            // Only Failed disconnects. Done does not implement WithReader, so entering Done also
            // stops observing but keeps the connection; going from Initial to Failed skips this
            // block because Initial has no reader.
            if (next is State.Failed) {
                previous.reader.command(ManagerReaderCommand.Disconnect)
            }
        }


        // Several internal steps collapse into one public state. StartingPairing through
        // StartingCodeComparison all show Connecting, and Finalizing, SetEncryption and
        // FetchingInfo all show Finalizing, so a full run is seen as Connecting,
        // ConfirmCode(code), ConfirmCodeOnReader(code), Finalizing, then Done or Failed.
        state.update {
            when (next) {
                is State.Initial -> ReaderBonder.State.Initial.INSTANCE
                is State.Connecting -> ReaderBonder.State.Connecting.INSTANCE
                is State.StartingPairing -> ReaderBonder.State.Connecting.INSTANCE
                is State.SharingConfirm -> ReaderBonder.State.Connecting.INSTANCE
                is State.SharingNonce -> ReaderBonder.State.Connecting.INSTANCE
                is State.StartingCodeComparison -> ReaderBonder.State.Connecting.INSTANCE
                is State.ConfirmCode -> ReaderBonder.State.ConfirmCode(next.code)
                is State.ConfirmCodeOnReader -> ReaderBonder.State.ConfirmCodeOnReader(next.code)
                is State.Finalizing -> ReaderBonder.State.Finalizing.INSTANCE
                is State.SetEncryption -> ReaderBonder.State.Finalizing.INSTANCE
                is State.FetchingInfo -> ReaderBonder.State.Finalizing.INSTANCE
                is State.Done -> ReaderBonder.State.Done(next.tag, next.info)
                is State.Failed -> ReaderBonder.State.Failed(next.error)
            }
        }
    }

    /**
     * Translates reader states into bonder actions; states not listed produce none.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            // The check-value code is taken from secretGenerator.confirmCode() rather than from
            // the reader state. NotConfigured supplies the reader info. Falling asleep, sleeping,
            // disconnecting and disconnected all count as a lost connection.
            when (state) {
                is DatecsReader.State.Unauthorized -> actionInternal(Action.Connected)

                is DatecsReader.State.PairingStarted -> actionInternal(Action.PairingStarted(key = state.key))
                is DatecsReader.State.ConfirmShared -> actionInternal(Action.ConfirmShared(confirm = state.confirm))
                is DatecsReader.State.NonceShared -> actionInternal(Action.NonceShared(nonce = state.nonce))
                is DatecsReader.State.DisplayingCheckValue -> actionInternal(
                    Action.DisplayingCheckValue(
                        code = secretGenerator.confirmCode()
                    )
                )
                is DatecsReader.State.CheckValueConfirmed -> actionInternal(Action.CheckValueConfirmed)
                is DatecsReader.State.CheckValueRejected -> actionInternal(Action.CheckValueRejected)
                is DatecsReader.State.CheckValueTimeout -> actionInternal(Action.CheckValueTimeout)
                is DatecsReader.State.PairingFinished -> actionInternal(Action.PairingFinished)
                is DatecsReader.State.Unknown -> actionInternal(Action.ReaderUnknown)
                is DatecsReader.State.NotConfigured -> actionInternal(Action.ReaderInfo(info = state.info))
                is ReaderState.FallingInSleep, is ReaderState.Sleeping, is ReaderState.Disconnecting, is ReaderState.Disconnected -> actionInternal(Action.ConnectionLost)
                is ReaderState.Invalid -> actionInternal(Action.InvalidHardware)
            }

        }
    }

    /**
     * Internal steps of the exchange. Each toString prints only the step name, plus the tag or the
     * error for Done and Failed, so logged transitions never include keys, nonces, confirm values
     * or codes.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        /**
         * Every state from Connecting to FetchingInfo implements WithReader and passes the same
         * reader on to the next state.
         */
        class Connecting internal constructor(
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "Connecting"
        }

        class StartingPairing internal constructor(
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "StartingPairing"
        }

        /**
         * key holds the reader's public key as received in PairingStarted.
         */
        class SharingConfirm internal constructor(
            val key: ByteArray,
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "SharingConfirm"
        }

        class SharingNonce internal constructor(
            val confirm: ByteArray,
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "SharingNonce"
        }

        class StartingCodeComparison internal constructor(
            val nonce: ByteArray,
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "StartingCodeComparison"
        }

        /**
         * code is the generator's value shown to the user; ConfirmCodeOnReader carries it
         * unchanged.
         */
        class ConfirmCode internal constructor(
            val code: Int,
            override val reader: Reader
        ) : State(),
            WithReader {
            override fun toString(): String = "ConfirmCode"
        }

        class ConfirmCodeOnReader internal constructor(
            val code: Int,
            override val reader: Reader
        ) : State(),
            WithReader {
            override fun toString(): String = "ConfirmCodeOnReader"
        }

        class Finalizing internal constructor(
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "Finalizing"
        }

        class SetEncryption internal constructor(
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "SetEncryption"
        }

        class FetchingInfo internal constructor(
            override val reader: Reader
        ) : State(), WithReader {
            override fun toString(): String = "FetchingInfo"
        }

        /**
         * Holds a reader but does not implement WithReader, which is what lets mutate treat Done
         * as leaving the reader-bound phase.
         */
        class Done internal constructor(
            val tag: String,
            val reader: Reader,
            val info: CardReaderInfo
        ) : State() {
            override fun toString(): String = "Done($tag)"
        }

        /**
         * error is published unchanged in the public Failed state.
         */
        class Failed internal constructor(
            val error: Error
        ) : State() {
            override fun toString(): String = "Failed($error)"
        }
    }

    /**
     * Inputs to the reducers: ReaderBonderAction wraps public requests, Failed is posted from
     * mutate, and the rest come from the reader observer.
     */
    sealed class Action {
        class ReaderBonderAction internal constructor(
            val action: ReaderBonder.Action
        ) : Action() {
            override fun toString(): String = "ReaderBonderAction[$action]"
        }

        object Connected : Action() {
            override fun toString(): String = "Connected"
        }

        object ConnectionLost : Action() {
            override fun toString(): String = "ConnectionLost"
        }

        object InvalidHardware : Action() {
            override fun toString(): String = "InvalidHardware"
        }

        class PairingStarted internal constructor(
            val key: ByteArray
        ) : Action() {
            override fun toString(): String = "PairingStarted"
        }

        class ConfirmShared internal constructor(
            val confirm: ByteArray
        ) : Action() {
            override fun toString(): String = "ConfirmShared"
        }

        class NonceShared internal constructor(
            val nonce: ByteArray
        ) : Action() {
            override fun toString(): String = "NonceShared"
        }

        /**
         * code is computed by the generator when the reader reports that it is displaying the
         * check value.
         */
        class DisplayingCheckValue internal constructor(
            val code: Int
        ) : Action() {
            override fun toString(): String = "DisplayingCheckValue"
        }

        object CheckValueConfirmed : Action() {
            override fun toString(): String = "CheckValueConfirmed"
        }

        object CheckValueRejected : Action() {
            override fun toString(): String = "CheckValueRejected"
        }

        object CheckValueTimeout : Action() {
            override fun toString(): String = "CheckValueTimeout"
        }

        object PairingFinished : Action() {
            override fun toString(): String = "PairingFinished"
        }

        object ReaderUnknown : Action() {
            override fun toString(): String = "ReaderUnknown"
        }

        /**
         * Only the info's name appears in the log string.
         */
        class ReaderInfo internal constructor(
            val info: CardReaderInfo
        ) : Action() {
            override fun toString(): String = "ReaderInfo[${info.name}]"
        }

        class Failed internal constructor(
            val error: Error
        ) : Action() {
            override fun toString(): String = "Failed[$error]"
        }
    }

    /**
     * As an AssertionError it is a Throwable Error rather than an Exception, so catch blocks for
     * Exception do not stop it.
     */
    private class InvalidTransitionError internal constructor(
        state: State,
        action: Action
    ) : AssertionError("Action ${action.javaClass} is not supported in state $state")

    /**
     * mutate uses this marker to tell when the machine leaves the reader-bound states.
     */
    interface WithReader {
        val reader: Reader
    }
}
