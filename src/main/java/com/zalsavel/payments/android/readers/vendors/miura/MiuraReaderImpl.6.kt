package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.vendors.miura.command.Response

// Maps incoming Miura command responses onto the next reader state for each current state.
class MiuraReaderImpl : MiuraReader {

    private val state: State<ReaderState>

    private fun onResponse(
        state: MiuraReader.State.FetchingCardState,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Any non-succeeded response disconnects, even one that is not marked as a failure.
        !succeeded || response.isFailure -> MiuraReader.State.Disconnecting
        else -> {
            // A missing 0x08 entry, or one that toCardPresenceState cannot map, disconnects just
            // like a failed response.
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    MiuraReader.State.Configured(
                        info = state.info,
                        stats = CardReaderStats.create(
                            cardPresenceState,
                            state.batteryState
                        ),
                        configuration = state.configuration
                    )
                } ?: MiuraReader.State.Disconnecting
        }
    }

    /**
     * While succeeded is true the state stays put. A non-succeeded, non-failure response moves to
     * Ready with the same fields and card event.
     */
    private fun onResponse(
        ready: MiuraReader.State.SwitchingToReady,
        response: Response,
        succeeded: Boolean
    ): ReaderState = if (succeeded) ready else when {
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.Ready(
            info = ready.info,
            stats = ready.stats,
            configuration = ready.configuration,
            cardEvent = ready.cardEvent
        )
    }

    /**
     * While succeeded is true the state stays put. A non-succeeded, non-failure response moves to
     * WaitingForAmount with the same fields.
     */
    private fun onResponse(
        amount: MiuraReader.State.SwitchingToWaitingForAmount,
        response: Response,
        succeeded: Boolean
    ): ReaderState = if (succeeded) amount else when {
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.WaitingForAmount(
            info = amount.info,
            stats = amount.stats,
            configuration = amount.configuration,
            cardEvent = amount.cardEvent
        )
    }

    private fun onResponse(
        ready: MiuraReader.State.Ready,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Here a failed or non-succeeded response never disconnects; Ready is kept unchanged, as
        // it is when the 0x08 entry is missing or cannot be mapped.
        !succeeded || response.isFailure -> ready
        else -> {
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    val stats = ready.stats.copy(cardPresenceState = cardPresenceState)
                    val event = when (stats.cardPresenceState) {
                        // Only a swipe carries the packed response as cardEvent. Any other
                        // presence state sets it to null, dropping an earlier event.
                        CardPresenceState.CardSwiped -> response.packToBackendCommand()
                        else -> null
                    }
                    MiuraReader.State.Ready(
                        info = ready.info,
                        stats = stats,
                        configuration = ready.configuration,
                        cardEvent = event
                    )
                } ?: ready
        }
    }

    private fun onResponse(
        amount: MiuraReader.State.WaitingForAmount,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Only succeeded responses are read, and response.isFailure is never checked here, so no
        // response disconnects from this state.
        succeeded -> {
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    val stats = amount.stats.copy(cardPresenceState = cardPresenceState)
                    val event = when (stats.cardPresenceState) {
                        // As in Ready, only a swipe keeps a cardEvent, and every other presence
                        // state clears it.
                        CardPresenceState.CardSwiped -> response.packToBackendCommand()
                        else -> null
                    }
                    MiuraReader.State.WaitingForAmount(
                        info = amount.info,
                        stats = stats,
                        configuration = amount.configuration,
                        cardEvent = event
                    )
                } ?: amount
        }
        else -> amount
    }

    private fun onResponse(
        command: MiuraReader.State.SendingRequestCardCommand,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> {
            // A decoded presence that is not a presented card leaves the state untouched, stats
            // included. Only a presented card moves on, with this response as the challenge.
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.takeIf { it.isCardPresented }
                ?.let { cardPresenceState ->
                    command
                        .stats
                        .copy(cardPresenceState = cardPresenceState)
                        .let { stats ->
                            MiuraReader.State.TransactionCardPresented(
                                info = command.info,
                                stats = stats,
                                configuration = command.configuration,
                                transaction = command.transaction,
                                challengeResponse = response.packToBackendCommand()
                            )
                        }
                } ?: command
        }
        // Failure is checked only when succeeded is false, and a non-failure response then leads
        // to waiting for a card.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> {
            MiuraReader.State.TransactionWaitingForCard(
                info = command.info,
                stats = command.stats,
                configuration = command.configuration,
                transaction = command.transaction
            )
        }
    }

    private fun onResponse(
        card: MiuraReader.State.TransactionWaitingForCard,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> {
            (withResponseTag(response.tlvReader(), TransactionCardStatsMapper(card))
                ?: card.stats).let { stats ->
                withStatusTag(response.tlvReader(), CtlsCardPinMapper(card, stats))?.let {
                    // Because let is inline, this return leaves onResponse itself, not just the
                    // lambda, so a state from the status-tag mapper overrides the presence-based
                    // choice below.
                    return it
                }

                when {
                    // A presented card moves the transaction on with this response as the
                    // challenge; otherwise the transaction keeps waiting.
                    stats.cardPresenceState.isCardPresented -> MiuraReader.State.TransactionCardPresented(
                        info = card.info,
                        stats = stats,
                        configuration = card.configuration,
                        transaction = card.transaction,
                        challengeResponse = response.packToBackendCommand()
                    )
                    else -> card
                }
            }
        }
        else -> {
            // With no usable response tag, presence falls back to CtlsCardRead, so both branches
            // below proceed as if a contactless card had been read.
            val stats = withResponseTag(response.tlvReader(), TransactionCardStatsMapper(card))
                ?: card.stats.copy(cardPresenceState = CardPresenceState.CtlsCardRead)
            when {
                // A failure keeps the transaction as DescriptorsFetchingFailed instead of
                // disconnecting, passing sw2 as the code and the packed response for the backend.
                response.isFailure -> MiuraReader.State.DescriptorsFetchingFailed(
                    info = card.info,
                    stats = stats,
                    configuration = card.configuration,
                    transaction = card.transaction,
                    code = response.sw2,
                    backendCommand = response.packToBackendCommand(),
                    error = null
                )
                else -> MiuraReader.State.TransactionCardPresented(
                    info = card.info,
                    stats = stats,
                    configuration = card.configuration,
                    transaction = card.transaction,
                    challengeResponse = response.packToBackendCommand()
                )
            }
        }
    }

    private fun onResponse(
        entrance: MiuraReader.State.CtlsPinEntrance,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> {
            (withResponseTag(response.tlvReader(), CtlsPinCardStatsMapper(entrance))
                ?: entrance.stats).let { stats ->
                withStatusTag(response.tlvReader(), CtlsEntrancePinMapper(entrance, stats))?.let {
                    // This returns from onResponse, so a non-null result from the status-tag
                    // mapper wins over the card-presence check below.
                    return it
                }

                when {
                    // A presented card moves the transaction on with this response as the
                    // challenge; otherwise PIN entry stays as it is.
                    stats.cardPresenceState.isCardPresented -> MiuraReader.State.TransactionCardPresented(
                        info = entrance.info,
                        stats = stats,
                        configuration = entrance.configuration,
                        transaction = entrance.transaction,
                        challengeResponse = response.packToBackendCommand()
                    )
                    else -> entrance
                }
            }
        }
        else -> {
            val stats =
                withResponseTag(response.tlvReader(), CtlsPinCardStatsMapper(entrance)) ?: entrance.stats.copy(
                    cardPresenceState = CardPresenceState.CtlsCardRead
                )
            when {
                response.isFailure -> MiuraReader.State.DescriptorsFetchingFailed(
                    info = entrance.info,
                    stats = stats,
                    configuration = entrance.configuration,
                    transaction = entrance.transaction,
                    code = response.sw2,
                    backendCommand = response.packToBackendCommand(),
                    error = null
                )
                else -> MiuraReader.State.TransactionCardPresented(
                    info = entrance.info,
                    stats = stats,
                    configuration = entrance.configuration,
                    transaction = entrance.transaction,
                    challengeResponse = response.packToBackendCommand()
                )
            }
        }
    }

    private fun onResponse(
        failed: MiuraReader.State.DescriptorsFetchingFailed,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        !succeeded -> failed
        else -> {
            // A succeeded response with a usable presence entry moves to the stats-update state,
            // taking this response as the backend command.
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    MiuraReader.State.DescriptorsFetchingFailedStatsUpdate(
                        info = failed.info,
                        stats = failed.stats.copy(cardPresenceState = cardPresenceState),
                        configuration = failed.configuration,
                        transaction = failed.transaction,
                        backendCommand = response.packToBackendCommand()
                    )
                } ?: failed
        }
    }

    private fun onResponse(
        update: MiuraReader.State.DescriptorsFetchingFailedStatsUpdate,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        !succeeded -> update
        else -> {
            // Each further update replaces the presence state and backend command with those of
            // the newest response, so nothing from earlier responses is kept.
            toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    MiuraReader.State.DescriptorsFetchingFailedStatsUpdate(
                        info = update.info,
                        stats = update.stats.copy(cardPresenceState = cardPresenceState),
                        configuration = update.configuration,
                        transaction = update.transaction,
                        backendCommand = response.packToBackendCommand()
                    )
                } ?: update
        }
    }

    private fun onResponse(
        message: MiuraReader.State.ShowingReadingCardMessage,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> {
            message
        }
        // The card event held by the message state becomes the emvCommand of ReadingCard.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.ReadingCard(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            emvCommand = message.cardEvent
        )
    }

    private fun onResponse(
        reset: MiuraReader.State.TransactionDoingSoftReset,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> reset
        // Events recorded before the reset travel on as readEvents, with this response as the
        // challenge.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.TransactionSoftwareInfo(
            info = reset.info,
            stats = reset.stats,
            configuration = reset.configuration,
            transaction = reset.transaction,
            readEvents = reset.events,
            challengeResponse = response.packToBackendCommand()
        )
    }

    private fun onResponse(
        info: MiuraReader.State.TransactionFetchingHardwareInfo,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> info
        // Events travel on as readEvents, with this response as the challenge for the
        // hardware-info state.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.TransactionHardwareInfo(
            info = info.info,
            stats = info.stats,
            configuration = info.configuration,
            transaction = info.transaction,
            readEvents = info.events,
            challengeResponse = response.packToBackendCommand()
        )
    }

    private fun onResponse(
        info: MiuraReader.State.TransactionFetchingBatteryInfo,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> info
        // If BatteryInfoMapper yields no state from the response tag, the reader disconnects.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> withResponseTag(response.tlvReader(), BatteryInfoMapper(info, response))
            ?: MiuraReader.State.Disconnecting
    }

    private fun onResponse(
        transaction: MiuraReader.State.StartingEmvTransaction,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // On success the status-tag mapper may pick a new state, and without one the state stays.
        succeeded -> withStatusTag(response.tlvReader(), StartingEmvPinMapper(transaction))
            ?: transaction
        else -> {
            // Only a failure response whose sw2 equals 0x41 marks the transaction canceled. Any
            // other non-succeeded response keeps it as it is, and both cases move to the
            // authorizing message with this response appended to the events.
            val info = if (response.isFailure && response.sw2 == 0x41) {
                transaction.transaction.markCanceled()
            } else {
                transaction.transaction
            }

            MiuraReader.State.TransactionShowingAuthorizingMessage(
                info = transaction.info,
                stats = transaction.stats,
                configuration = transaction.configuration,
                transaction = info,
                transactionConfig = transaction.transactionConfig,
                responses = transaction.events + response.packToBackendCommand(),
                message = transaction.message
            )
        }
    }

    /**
     * Every response advances to SwipeTransactionStarted, because neither succeeded nor a failure
     * response is checked, so a failed start still carries its packed response onward.
     */
    private fun onResponse(
        transaction: MiuraReader.State.StartingSwipeTransaction,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        else -> MiuraReader.State.SwipeTransactionStarted(
            info = transaction.info,
            stats = transaction.stats,
            configuration = transaction.configuration,
            transaction = transaction.transaction,
            transactionConfig = transaction.transactionConfig,
            responseCommand = response.packToBackendCommand()
        )
    }

    private fun onResponse(
        entrance: MiuraReader.State.PinEntrance,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // On success the status-tag mapper may pick the next state, and otherwise PIN entry
        // continues.
        succeeded -> withStatusTag(response.tlvReader(), PinEntranceMapper(entrance)) ?: entrance
        else -> {
            val transaction = when {
                // This follows the same rule as StartingEmvTransaction: a failure with sw2 0x41
                // cancels, and anything else keeps the transaction.
                response.isFailure && response.sw2 == 0x41 -> entrance.transaction.markCanceled()
                else -> entrance.transaction
            }

            // The list grows by exactly one packed response per call, kept in arrival order.
            val commands = entrance.response + response.packToBackendCommand()
            MiuraReader.State.TransactionShowingAuthorizingMessage(
                info = entrance.info,
                stats = entrance.stats,
                configuration = entrance.configuration,
                transaction = transaction,
                transactionConfig = entrance.transactionConfig,
                responses = commands,
                message = entrance.message
            )
        }
    }

    private fun onResponse(
        message: MiuraReader.State.TransactionShowingAuthorizingMessage,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> message
        // This carries over the responses already collected; the current response is not appended.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.TransactionAuthRequired(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            transactionConfig = message.transactionConfig,
            responses = message.response
        )
    }

    /**
     * This applies to every response, succeeded or not: each one is appended to results, and the
     * command batch is carried over unchanged.
     */
    private fun onResponse(
        waiting: MiuraReader.State.TransactionAuthBatchWaiting,
        response: Response,
        succeeded: Boolean
    ): ReaderState = MiuraReader.State.TransactionAuthBatch(
        info = waiting.info,
        stats = waiting.stats,
        configuration = waiting.configuration,
        transaction = waiting.transaction,
        transactionConfig = waiting.transactionConfig,
        backendCommands = waiting.commands,
        responses = waiting.results + response.packToBackendCommand()
    )

    private fun onResponse(
        command: MiuraReader.State.WaitingOnlinePinCommand,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Any non-succeeded response, a failure included, produces OnlinePinResponse rather than
        // disconnecting.
        succeeded -> withStatusTag(response.tlvReader(), WaitingOnlinePinMapper(command)) ?: command
        else -> MiuraReader.State.OnlinePinResponse(
            info = command.info,
            stats = command.stats,
            configuration = command.configuration,
            transaction = command.transaction,
            transactionConfig = command.transactionConfig,
            digits = command.digits,
            commands = command.commands,
            responses = command.responses,
            responseCommand = response.packToBackendCommand()
        )
    }

    private fun onResponse(
        collecting: MiuraReader.State.SignatureCollecting,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Only a failure response ends collection by disconnecting; every other outcome keeps the
        // current state.
        succeeded -> collecting
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> collecting
    }

    private fun onResponse(
        status: MiuraReader.State.WaitingCardStatus,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Unlike CardPresentStatus, a non-succeeded response disconnects here.
        !succeeded -> MiuraReader.State.Disconnecting
        else -> when {
            response.isFailure -> MiuraReader.State.Disconnecting
            else -> toMap(response.tlvReader())[0x08]
                ?.let { tag -> toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    MiuraReader.State.CardPresentStatus(
                        info = status.info,
                        stats = status.stats.copy(cardPresenceState = cardPresenceState),
                        configuration = status.configuration,
                        transaction = status.transaction,
                        transactionConfig = status.transactionConfig,
                        payload = status.payload
                    )
                } ?: status
        }
    }

    private fun onResponse(
        status: MiuraReader.State.CardPresentStatus,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // A non-succeeded response keeps the status, and a succeeded response disconnects only if
        // it is marked as a failure.
        !succeeded -> status
        else -> {
            when {
                response.isFailure -> MiuraReader.State.Disconnecting
                else -> toMap(response.tlvReader())[0x08]
                    ?.let { tag -> toCardPresenceState(tag) }
                    ?.let { cardPresenceState ->
                        MiuraReader.State.CardPresentStatus(
                            info = status.info,
                            stats = status.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = status.configuration,
                            transaction = status.transaction,
                            transactionConfig = status.transactionConfig,
                            payload = status.payload
                        )
                    } ?: status
            }
        }
    }

    private fun onResponse(
        message: MiuraReader.State.DisplayApprovedMessage,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> message
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.ShowingApprovedMessage(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            transactionConfig = message.transactionConfig,
            payload = message.payload
        )
    }

    private fun onResponse(
        message: MiuraReader.State.ShowingThankYouMessage,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> message
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.ThankYouMessageShown(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            transactionConfig = message.transactionConfig,
            payload = message.payload
        )
    }

    private fun onResponse(
        message: MiuraReader.State.ShowingPaymentCanceledMessage,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        succeeded -> message
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.PaymentCanceledMessageShown(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            reason = message.reason
        )
    }

    private fun onResponse(
        canceling: MiuraReader.State.TransactionCanceling,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Any non-succeeded response returns to the state saved before canceling began.
        succeeded -> canceling
        else -> canceling.previousState
    }

    private fun onResponse(
        stopping: MiuraReader.State.TransactionStopping,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // The stopping reason moves to originalState, and reason itself is left null.
        succeeded -> stopping
        else -> MiuraReader.State.TransactionDeclined(
            info = stopping.info,
            stats = stopping.stats,
            configuration = stopping.configuration,
            transaction = stopping.transaction,
            reason = null,
            originalState = stopping.reason
        )
    }

}
