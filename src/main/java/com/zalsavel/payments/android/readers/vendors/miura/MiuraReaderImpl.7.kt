package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.readers.TlvReader
import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.miura.command.Response
import com.zalsavel.payments.android.readers.vendors.miura.command.toMiuraContainer
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class MiuraReaderImpl(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: MiuraTransport,
    private val waitingAbortTag: String,
    private val logger: Log,
    override val state: State<ReaderState>,
    private val transportObserver: StateObserver<MiuraTransport.State>
) : MiuraReader {

    sealed class Action

    /**
     * Raised when an action arrives in a state that cannot handle it. The message names both.
     */
    private class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")


    /**
     * On success, the card presence comes from tag 8 nested in the first tag 1. If it is missing
     * or cannot be mapped, the state stays the same. On failure, a set reason declines the
     * transaction with no transaction config; otherwise the state returns to WaitingForInstallment
     * and keeps the previous card event.
     */
    private fun onResponse(
        message: MiuraReader.State.ShowingWaitingForInstallmentMessage,
        response: Response,
        ok: Boolean
    ): ReaderState = if (ok) response
        .tlvReader()
        .toMap()
        .get(8L)
        ?.toCardPresenceState()
        ?.let { cardPresence ->
            MiuraReader.State.ShowingWaitingForInstallmentMessage(
                info = message.info,
                stats = message.stats.copy(cardPresence),
                configuration = message.configuration,
                transaction = message.transaction,
                options = message.options,
                message = message.message,
                cardEvent = response.packToBackendCommand(),
                reason = message.reason
            )
        }
        ?: message
    else if (message.reason != null) {
        MiuraReader.State.TransactionDeclined(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            transactionConfig = null,
            reason = message.reason
        )
    } else {
        MiuraReader.State.WaitingForInstallment(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            options = message.options,
            cardEvent = message.cardEvent
        )
    }

    /**
     * Same tag 8 handling as above. A failed response keeps the state and its earlier card event.
     */
    private fun onResponse(
        installment: MiuraReader.State.WaitingForInstallment,
        response: Response,
        ok: Boolean
    ): ReaderState = if (ok) response
        .tlvReader()
        .toMap()
        .get(8L)
        ?.toCardPresenceState()
        ?.let { cardPresence ->
            MiuraReader.State.WaitingForInstallment(
                info = installment.info,
                stats = installment.stats.copy(cardPresence),
                configuration = installment.configuration,
                transaction = installment.transaction,
                options = installment.options,
                cardEvent = response.packToBackendCommand()
            )
        }
        ?: installment
    else installment

    /**
     * A failed response moves on to TransactionWaitingAbort, whose entry in mutate starts the
     * abort timeout. A successful one leaves the state as it is.
     */
    private fun onResponse(
        declined: MiuraReader.State.TransactionAbortingDeclined,
        response: Response,
        ok: Boolean
    ): ReaderState = if (ok)
        declined
    else {
        MiuraReader.State.TransactionWaitingAbort(
            info = declined.info,
            stats = declined.stats,
            configuration = declined.configuration,
            transaction = declined.transaction,
            transactionConfig = declined.transactionConfig,
            reason = declined.reason
        )
    }

    /**
     * If the abort is not confirmed, the state falls back to TransactionDeclined with the same
     * reason and transaction config.
     */
    private fun onResponse(
        abort: MiuraReader.State.TransactionWaitingAbort,
        response: Response,
        ok: Boolean
    ): ReaderState =
        if (ok)
            abort
        else
            MiuraReader.State.TransactionDeclined(
                info = abort.info,
                stats = abort.stats,
                configuration = abort.configuration,
                transaction = abort.transaction,
                transactionConfig = abort.transactionConfig,
                reason = abort.reason
            )


    // Sends to the transport whatever the next state needs
    internal fun mutate(
        state: ReaderState,
        next: ReaderState
    ) {
        // Only the first matching branch runs. Most branches send only when the state type
        // changes, so the same command is not sent twice while staying in that state. The message
        // branches marked as always rendered send every time.
        when {
            next == MiuraReader.State.AttachedToTransport -> {
                // Was in any state other than AttachedToTransport
                if (state is MiuraReader.State.AttachedToTransport) throw AssertionError("The state transition is not allowed")
                // The observer is delivered on this loop. It stays registered until the reader
                // reaches Disconnected or Invalid.
                transport.state.addObserver(transportObserver, loop)
            }

            next == MiuraReader.State.Connecting -> {
                // Was in any state other than Connecting
                if (state is MiuraReader.State.Connecting) throw AssertionError("The state transition is not allowed")
                transport.command(MiuraTransport.Command.Connect(name, peripheral))
            }

            next is MiuraReader.State.UnknownHardware -> {
                if (state !is MiuraReader.State.UnknownHardware) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetHardwareInfo))
                    )
                }
            }

            next is MiuraReader.State.FetchingKeyStatus -> {
                if (state !is MiuraReader.State.FetchingKeyStatus) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraKeyInjector.Command.FetchKeyState))
                    )
                }
            }

            next is MiuraReader.State.KeyInjectionStarting -> {
                if (state !is MiuraReader.State.KeyInjectionStarting) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command)
                    )
                }
            }

            next is MiuraReader.State.WaitingKeyInjectionCommand -> {
                if (state !is MiuraReader.State.WaitingKeyInjectionCommand) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command)
                    )
                }
            }

            next is MiuraReader.State.FetchingBatteryInfo -> {
                if (state !is MiuraReader.State.FetchingBatteryInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetBatteryInfo))
                    )
                }
            }

            next is MiuraReader.State.FetchingCardState -> {
                if (state !is MiuraReader.State.FetchingCardState) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetCardStatus), true)
                    )
                }
            }

            next is MiuraReader.State.ConfigurationStarting -> {
                // Always show message on terminal regardless of previous state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.ConfigurationFailing -> {
                // Always show message on terminal regardless of previous state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.SwitchingToReady -> {
                if (state !is MiuraReader.State.SwitchingToReady) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
                }
            }

            next is MiuraReader.State.SwitchingToWaitingForAmount -> {
                if (state !is MiuraReader.State.SwitchingToWaitingForAmount) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
                }
            }

            next is MiuraReader.State.ShowingWaitingForInstallmentMessage -> {
                if (state !is MiuraReader.State.ShowingWaitingForInstallmentMessage) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
                }
            }

            next is MiuraReader.State.SendingRequestCardCommand -> {
                if (state !is MiuraReader.State.SendingRequestCardCommand) {
                    // The second argument is the state's noResponse flag, which also decides below
                    // whether WaitForCard is posted.
                    transport.command(MiuraTransport.Command.Send(next.command, next.noResponse))

                    if (next.noResponse)
                        // When the reader sends no response to this command, nothing would move
                        // the state on, so WaitForCard is posted for this transaction id. Posting
                        // runs it on the loop after this mutate call returns, not inside it.
                        loop.post { action(Action.WaitForCard(next.transaction.id)) }
                }
            }

            next is MiuraReader.State.StartingSwipeTransaction -> {
                if (state !is MiuraReader.State.StartingSwipeTransaction) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command)
                    )
                }
            }

            next is MiuraReader.State.SignatureCollecting -> {
                if (state !is MiuraReader.State.SignatureCollecting) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
                }
            }

            next is MiuraReader.State.ShowingReadingCardMessage -> {
                // Always rendered regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.TransactionDoingSoftReset -> {
                if (state !is MiuraReader.State.TransactionDoingSoftReset) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(ManagerReaderCommand.GetInfo))
                    )
                }
            }

            next is MiuraReader.State.TransactionFetchingHardwareInfo -> {
                if (state !is MiuraReader.State.TransactionFetchingHardwareInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetHardwareInfo))
                    )
                }
            }

            next is MiuraReader.State.TransactionFetchingBatteryInfo -> {
                if (state !is MiuraReader.State.TransactionFetchingBatteryInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetBatteryInfo))
                    )
                }
            }

            next is MiuraReader.State.StartingEmvTransaction -> {
                if (state !is MiuraReader.State.StartingEmvTransaction) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command, true)
                    )
                }
            }

            next is MiuraReader.State.TransactionShowingAuthorizingMessage -> {
                if (state !is MiuraReader.State.TransactionShowingAuthorizingMessage) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
                }
            }

            next is MiuraReader.State.WaitingOnlinePinCommand -> {
                // A pending online PIN command is not sent again when coming from
                // TransactionCanceling, nor when the state is already WaitingOnlinePinCommand.
                if ((state !is MiuraReader.State.WaitingOnlinePinCommand) &&
                    (state !is MiuraReader.State.TransactionCanceling)
                ) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command, true)
                    )
                }
            }

            next is MiuraReader.State.DisplayApprovedMessage -> {
                // Always render regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.WaitingCardStatus -> {
                if (state !is MiuraReader.State.WaitingCardStatus) {
                    transport.command(
                        MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.GetCardStatus), true)
                    )
                }
            }

            next is MiuraReader.State.ShowingPaymentCanceledMessage -> {
                // Always render regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.ShowingThankYouMessage -> {
                // Always render regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(toMiuraContainer(response)))
            }

            next is MiuraReader.State.TransactionCanceling -> {
                if (state !is MiuraReader.State.TransactionCanceling) {
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.AbortTransaction)))
                }
            }

            next is MiuraReader.State.TransactionAbortingDeclined -> {
                if (state !is MiuraReader.State.TransactionAbortingDeclined) {
                    transport.command(MiuraTransport.Command.Send(toMiuraContainer(MiuraReader.Command.AbortTransaction)))
                }
            }

            next is MiuraReader.State.TransactionWaitingAbort -> {
                if (state !is MiuraReader.State.TransactionWaitingAbort) {
                    // Entering this state starts a 2-second timer under waitingAbortTag that fires
                    // WaitingAbortTimeout. Staying in the state does not restart it.
                    loop.schedule(waitingAbortTag, 2, TimeUnit.SECONDS) {
                        action(Action.WaitingAbortTimeout)
                    }
                }
            }

            next is ReaderState.Disconnecting -> {
                transport.command(
                    MiuraTransport.Command.Disconnect
                )
            }

            // Disconnected and Invalid are both end states here, and neither sends anything to the
            // transport.
            next is ReaderState.Disconnected || next is ReaderState.Invalid -> {
                // This undoes the registration made on entering AttachedToTransport, so later
                // transport changes no longer reach this reader.
                transport.state.removeObserver(transportObserver)
            }
        }
    }

    /**
     * T is reified so the state can be checked against it at runtime. A command that does not
     * match the state is logged and dropped, not queued.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        if (state !is T) {
            logger.d("Command: $command was dropped. Condition is not met.")
        } else {
            transport.command(MiuraTransport.Command.Send(toMiuraContainer(command)))
        }
    }

    /**
     * Returns the state unchanged only while Disconnecting, Disconnected, AttachedToTransport or
     * Connecting. Any other state throws UnsupportedActionError.
     */
    private fun throwIfConnected(
        state: ReaderState,
        action: Action
    ) =
        if (
            state is MiuraReader.State.Disconnecting ||
            state is MiuraReader.State.Disconnected ||
            state is MiuraReader.State.AttachedToTransport ||
            state is MiuraReader.State.Connecting)
            state
        else
            throw UnsupportedActionError(state, action)


    // Applies the mapper to the first tag 1 of the reader
    private fun <T> TlvReader.withResponseTag(mapper: (TlvTag) -> T): T? {
        try {
            val tag = generateSequence { nextTag() }
                .find { it.tag == 1L }
            if (tag != null) return mapper(tag)
            logger.e("Response doesn't contain info section")
            return null
        } catch (e: IOException) {
            logger.e("Error while processing command response", e)
        }
        return null
    }

    // Applies the mapper to the first tag 6 of the reader
    private fun <T> TlvReader.withStatusTag(mapper: (TlvTag) -> T): T? {
        try {
            val tag = generateSequence { nextTag() }
                .find { it.tag == 6L }
            if (tag != null) return mapper(tag)
            logger.e("Response doesn't contain info section")
            return null
        } catch (e: IOException) {
            logger.e("Error while processing command response", e)
        }
        return null
    }

    // Tags nested in the first tag 1, keyed by their tag number
    private fun TlvReader.toMap(): Map<Long, TlvTag> = try {
        generateSequence { nextTag() }
            .find { it.tag == 1L }?.read()
            ?.let { tagReader -> generateSequence { tagReader.nextTag() } }
            ?.map { it.tag to it }
            ?.toMap()
    } catch (e: IOException) {
        logger.e("Error while processing Reset command response", e)
        null
    } ?: emptyMap()
}
