package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.miura.command.toRequestContainer

internal class MiuraReaderImpl():
    MiuraReader
 {
    // Computes the next state from the current one and an action, always building a new state
    // object rather than changing the old one. Actions no branch handles leave the state
    // unchanged. Unexpected input gets one of two treatments: some branches return oldState
    // silently, while others hand it to throwIfConnected.
    private fun reduce(oldState: ReaderState, changeAction: Action): ReaderState {
        return when (changeAction) {
            is Action.SetWaitingForAmount -> {
                when {
                    // From Configured there is no card event yet, so cardEvent starts as null.
                    oldState is MiuraReader.State.Configured -> MiuraReader.State.SwitchingToWaitingForAmount(
                        info = oldState.info,
                        stats = oldState.stats,
                        configuration = oldState.configuration,
                        message = changeAction.message,
                        cardEvent = null
                    )
                    // From Ready, the pending cardEvent is kept, so a card presented before the
                    // amount is known is not lost.
                    oldState is MiuraReader.State.Ready -> MiuraReader.State.SwitchingToWaitingForAmount(
                        info = oldState.info,
                        stats = oldState.stats,
                        configuration = oldState.configuration,
                        message = changeAction.message,
                        cardEvent = oldState.cardEvent
                    )
                    // While already switching, the state is returned as is and this action's
                    // message is dropped.
                    oldState is MiuraReader.State.SwitchingToReady -> oldState
                    oldState is MiuraReader.State.SwitchingToWaitingForAmount -> oldState
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.StartTransaction -> {
                // A transaction starts only from Ready or WaitingForAmount. In both cases the
                // earlier cardEvent is carried into TransactionStarted.
                when (oldState) {
                    is MiuraReader.State.Ready -> {
                        MiuraReader.State.TransactionStarted(
                            info = oldState.info,
                            stats = oldState.stats,
                            configuration = oldState.configuration,
                            transaction = changeAction.transaction,
                            cardEvent = oldState.cardEvent
                        )
                    }

                    is MiuraReader.State.WaitingForAmount -> {
                        MiuraReader.State.TransactionStarted(
                            info = oldState.info,
                            stats = oldState.stats,
                            configuration = oldState.configuration,
                            transaction = changeAction.transaction,
                            cardEvent = oldState.cardEvent
                        )
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.CancelTransaction -> {
                // Cancel only acts on states implementing TransactionReaderStates, which supply
                // the transaction to match. In any other state it is a no-op.
                when {
                    oldState is TransactionReaderStates -> {
                        // A cancel for another transaction id is ignored without error. Most
                        // actions below instead route an id mismatch through throwIfConnected.
                        if (oldState.transaction.id != changeAction.transactionId) {
                            oldState
                        } else {
                            // Cancel outcomes by state. States with nothing pending go straight to
                            // TransactionDeclined with a null result and the action's reason.
                            // SendingRequestCardCommand, ShowingReadingCardMessage,
                            // TransactionDoingSoftReset and the fetching-hardware and
                            // fetching-battery states go to TransactionStopping instead. The PIN
                            // states go to TransactionCanceling. Any transaction state not listed
                            // here, such as one already declined or approved, is returned
                            // unchanged.
                            when (oldState) {
                                is MiuraReader.State.TransactionStarted -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.WaitingForInstallment -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.ShowingWaitingForInstallmentMessage -> {
                                    // The state type does not change, and the cancel is only
                                    // recorded in cancelReason. Every other field is copied as is.
                                    // A second matching cancel overwrites the earlier reason.
                                    MiuraReader.State.ShowingWaitingForInstallmentMessage(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        options = oldState.options,
                                        message = oldState.message,
                                        cardEvent = oldState.cardEvent,
                                        cancelReason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.HasFinalAmount -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.SendingRequestCardCommand -> {
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }
                                is MiuraReader.State.TransactionWaitingForCard -> {
                                    // Only a contactless-capable reader takes the two-step path,
                                    // where TransactionCanceling holds a TransactionStopping as
                                    // its actual state. Without contactless, the transaction is
                                    // declined at once.
                                    if (oldState.info.capabilities.hasContactless) {
                                        val stoppingState = MiuraReader.State.TransactionStopping(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                            reason = changeAction.reason,
                                        )
                                        MiuraReader.State.TransactionCanceling(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                            actual = stoppingState,
                                        )
                                    } else {
                                        MiuraReader.State.TransactionDeclined(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                            result = null,
                                            reason = changeAction.reason
                                        )
                                    }
                                }
                                is MiuraReader.State.CtlsPinEntrance -> {
                                    // Unlike TransactionWaitingForCard, this always takes the
                                    // Canceling-over-Stopping path. There is no capability check.
                                    val stoppingState = MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                    MiuraReader.State.TransactionCanceling(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        actual = stoppingState,
                                    )
                                }

                                is MiuraReader.State.DescriptorsFetchingFailed -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.TransactionCardPresented -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.HasDescriptors -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.ShowingReadingCardMessage -> {
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }
                                is MiuraReader.State.ReadingCard -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.TransactionDoingSoftReset -> {
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }

                                is MiuraReader.State.TransactionSoftwareInfo -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.TransactionFetchingHardwareInfo -> {
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }
                                is MiuraReader.State.TransactionHardwareInfo -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.TransactionFetchingBatteryInfo -> {
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }
                                is MiuraReader.State.TransactionBatteryInfo -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.PinEntrance -> {
                                    // Here actual is the PIN state itself, not a new
                                    // TransactionStopping. The canceling state therefore still
                                    // carries the PIN step that was in progress.
                                    MiuraReader.State.TransactionCanceling(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        actual = oldState,
                                    )

                                }
                                is MiuraReader.State.WaitingOnlinePinCommand -> {
                                    // Same as PinEntrance: the current state is kept as actual
                                    // inside TransactionCanceling.
                                    MiuraReader.State.TransactionCanceling(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        actual = oldState,
                                    )
                                }
                                is MiuraReader.State.SignatureCollecting -> {
                                    // The cancel reason is not passed to SignatureCanceled. Only
                                    // the transaction, its config, the merchant info and the
                                    // payload carry over.
                                    MiuraReader.State.SignatureCanceled(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,

                                        transactionConfig = oldState.transactionConfig,
                                        merchantInfo = oldState.merchantInfo,
                                        payload = oldState.payload,
                                    )
                                }
                                else -> oldState
                            }
                        }

                    }
                    else -> oldState
                }
            }

            is Action.TransactionApproved -> {
                // Approval is accepted only from TransactionValidated or SignatureUploaded with a
                // matching id. Anything else, including a mismatched id, leaves the state
                // unchanged without going through throwIfConnected.
                when {
                    oldState is MiuraReader.State.TransactionValidated -> {
                        if (oldState.transaction.id == changeAction.id) {
                            // The payload comes from the action, not from the old state. The
                            // transaction and its config are carried over.
                            MiuraReader.State.TransactionApproved(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = oldState.transaction,
                                    transactionConfig = oldState.transactionConfig,
                                    payload = changeAction.payload,
                            )
                        } else {
                            oldState
                        }
                    }
                    oldState is MiuraReader.State.SignatureUploaded -> {
                        if (oldState.transaction.id == changeAction.id) {
                            // Same as the validated case: approval after an uploaded signature
                            // takes the action's payload.
                            MiuraReader.State.TransactionApproved(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction = oldState.transaction,
                                transactionConfig = oldState.transactionConfig,
                                payload = changeAction.payload,
                            )
                        } else {
                            oldState
                        }
                    }
                    else -> oldState
                }
            }


            is Action.RequestCard -> {
                when {

                    oldState is TransactionReaderStates -> {
                        // A RequestCard for another transaction id is not ignored. It goes through
                        // throwIfConnected, and whatever that returns becomes the new state.
                        if (oldState.transaction.id != changeAction.transactionId)
                         throwIfConnected(oldState, changeAction)
                         else
                         when (oldState) {
                             is MiuraReader.State.TransactionDeclined -> {
                                 // A transaction that is already declined stays declined, for
                                 // example one cancelled from HasFinalAmount before the card
                                 // request arrived.
                                 oldState
                             }
                            is MiuraReader.State.HasFinalAmount -> {
                                // A card already presented skips sending the request-card command
                                // and moves straight to TransactionCardPresented. A null cardEvent
                                // becomes an empty byte array, so the next state never holds null
                                // there.
                                if (oldState.stats.cardPresenceState.isCardPresented()) {
                                    MiuraReader.State.TransactionCardPresented(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        cardEvent = oldState.cardEvent ?: byteArrayOf()
                                    )
                                } else {
                                    // The action's command is wrapped with toRequestContainer
                                    // here. noResponse is copied from the action, and payload
                                    // starts as null.
                                    MiuraReader.State.SendingRequestCardCommand(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        command = changeAction.command.toRequestContainer(),
                                        noResponse = changeAction.noResponse,
                                        payload = null,
                                    )
                                }
                            }
                            is MiuraReader.State.DescriptorsFetchingFailures -> {
                                // Same rule as HasFinalAmount. This is the path for requesting a
                                // card again after descriptor fetching failed.
                                if (oldState.stats.cardPresenceState.isCardPresented()) {
                                    MiuraReader.State.TransactionCardPresented(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        cardEvent = oldState.cardEvent ?: byteArrayOf()
                                    )
                                } else {

                                    MiuraReader.State.SendingRequestCardCommand(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        command = changeAction.command.toRequestContainer(),
                                        noResponse = changeAction.noResponse,
                                        payload = null,
                                        )
                                }
                            }
                            else -> {
                                // Any other transaction state, such as one already waiting for a
                                // card, is not a valid point to request a card.
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }

                    else -> throwIfConnected(oldState, changeAction)
                }

            }
            is Action.RequestCardTimeout -> {
                // A timeout counts only while waiting for a card, and only for the same
                // transaction id. In every other state it is ignored, so a timeout arriving after
                // a card was presented or after a cancel changes nothing.
                when {
                    oldState is MiuraReader.State.TransactionWaitingForCard -> {
                        if (oldState.transaction.id == changeAction.id) {
                            // The decline carries the timeout's reason and a null result.
                            MiuraReader.State.TransactionDeclined(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction = oldState.transaction,
                                reason = changeAction.reason,
                                result = null)
                        } else {
                            oldState
                        }
                    }
                    else -> oldState
                }
            }

            is Action.WaitForCard -> {
                when (oldState) {
                    is TransactionReaderStates -> {
                        // A mismatched transaction id is handed to throwIfConnected rather than
                        // ignored.
                        if (oldState.transaction.id != changeAction.transactionId)
                            throwIfConnected(oldState, changeAction)
                        else
                            when {
                                // A declined transaction absorbs a late WaitForCard unchanged.
                                oldState is MiuraReader.State.TransactionDeclined -> oldState
                                // An aborting-declined transaction likewise stays as it is.
                                oldState is MiuraReader.State.TransactionAbortingDeclined -> oldState
                                oldState is MiuraReader.State.SendingRequestCardCommand -> {
                                    // If the reader already reports a card while the command was
                                    // being sent, this moves to TransactionCardPresented instead
                                    // of waiting. An empty byte array replaces a null cardEvent.
                                    if (oldState.stats.cardPresenceState.isCardPresented()) {
                                        MiuraReader.State.TransactionCardPresented(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                            cardEvent = oldState.cardEvent ?: byteArrayOf()
                                        )
                                    } else {
                                        MiuraReader.State.TransactionWaitingForCard(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                        )
                                    }
                                }

                                oldState is MiuraReader.State.DescriptorsFetchingFailures -> {
                                    // This branch tests only CardSwiped and CardInserted, not
                                    // isCardPresented(). Any other presence value leads to
                                    // TransactionWaitingForCard.
                                    when (oldState.stats.cardPresenceState) {
                                        CardPresenceState.CardSwiped, CardPresenceState.CardInserted -> {
                                            MiuraReader.State.TransactionCardPresented(
                                                info = oldState.info,
                                                stats = oldState.stats,
                                                configuration = oldState.configuration,
                                                transaction = oldState.transaction,
                                                cardEvent = oldState.cardEvent ?: byteArrayOf()
                                            )
                                        }
                                        else -> {
                                            // No cardEvent is passed to the waiting state, so an
                                            // event held by the failure state is not carried
                                            // forward.
                                            oldState.let {
                                                MiuraReader.State.TransactionWaitingForCard(
                                                    info = it.info,
                                                    stats = it.stats,
                                                    configuration = it.configuration,
                                                    transaction = it.transaction,
                                                )
                                            }
                                        }
                                    }
                                }

                                // A repeated WaitForCard after a card was presented keeps the
                                // state.
                                oldState is MiuraReader.State.TransactionCardPresented -> oldState
                                else -> throwIfConnected(oldState, changeAction)
                            }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.FailDescriptorsFetching -> {
                // A descriptor fetching failure declines the transaction from HasFinalAmount,
                // TransactionCardPresented or either failure state when the ids match. In any
                // other state, or with another id, it goes through throwIfConnected.
                when (oldState) {
                    is TransactionReaderStates -> {
                        if (oldState.transaction.id == changeAction.transactionId) {
                            when {
                                    oldState is MiuraReader.State.HasFinalAmount
                                        || oldState is MiuraReader.State.TransactionCardPresented
                                        || oldState is MiuraReader.State.DescriptorsFetchingFailed
                                        || oldState is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        result = null,
                                        reason = changeAction.reason
                                    )
                                    else -> {
                                    throwIfConnected(oldState, changeAction)
                                }
                            }
                        } else {
                            throwIfConnected(oldState, changeAction)
                        }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }
            is Action.SetHasDescriptors -> {
                // Descriptors are accepted after a card was presented or after an earlier failed
                // fetch, and the descriptors come from the action. A declined transaction stays
                // declined. Other states and id mismatches go through throwIfConnected.
                when (oldState) {
                    is TransactionReaderStates -> {
                        if (oldState.transaction.id == changeAction.transactionId) {
                            when (oldState) {
                                is MiuraReader.State.TransactionCardPresented -> {
                                    MiuraReader.State.HasDescriptors(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        descriptors = changeAction.descriptors
                                    )
                                }
                                is MiuraReader.State.DescriptorsFetchingFailed -> {
                                    MiuraReader.State.HasDescriptors(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        descriptors = changeAction.descriptors
                                    )
                                }
                                is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> {
                                    MiuraReader.State.HasDescriptors(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        descriptors = changeAction.descriptors
                                    )
                                }
                                is MiuraReader.State.TransactionDeclined -> {
                                    // A declined transaction ignores descriptors that arrive late.
                                    oldState
                                }
                                else -> throwIfConnected(oldState, changeAction)
                            }
                        } else {
                            throwIfConnected(oldState, changeAction)
                        }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.SetGratuityValue -> {
                when {
                    oldState is MiuraReader.State.TransactionStarted -> {
                        // The transaction from the action replaces the old one once the ids match.
                        // Any field it carries beyond the id takes effect from here on.
                        if (oldState.transaction.id == changeAction.transaction.id) {
                            MiuraReader.State.HasGratuityValue(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction =  changeAction.transaction,
                                cardEvent = oldState.cardEvent
                            )
                        } else {
                            throwIfConnected(oldState, changeAction)
                        }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.FailInstallment -> {
                when {
                    // An installment failure is accepted only right after the gratuity step, and
                    // the transaction is declined with a null result.
                    oldState is MiuraReader.State.HasGratuityValue -> {
                        when (oldState.transaction.id == changeAction.id) {
                            true -> MiuraReader.State.TransactionDeclined(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction = oldState.transaction,
                                result = null,
                                reason = changeAction.reason
                            )
                            else -> throwIfConnected(oldState, changeAction)
                        }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.WaitForInstallment -> {
                when {
                    oldState is MiuraReader.State.HasGratuityValue -> {
                        when(oldState.transaction.id == changeAction.id) {
                            true -> {
                                // The message state starts with no cancelReason. A later matching
                                // cancel sets it without leaving this state.
                                MiuraReader.State.ShowingWaitingForInstallmentMessage(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = oldState.transaction,
                                    options = changeAction.options,
                                    message = changeAction.message,
                                    cardEvent = oldState.cardEvent,
                                    cancelReason = null,
                                )
                            }
                            else -> {
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.SelectInstallment -> {
                when {
                    // An installment can be selected only while WaitingForInstallment, and the
                    // cardEvent is carried forward.
                    oldState is MiuraReader.State.WaitingForInstallment -> {
                        when(oldState.transaction.id == changeAction.id) {
                            true -> {
                                MiuraReader.State.InstallmentSelected(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = oldState.transaction,
                                    option = changeAction.option,
                                    cardEvent = oldState.cardEvent
                                )
                            }
                            else -> {
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }

                    else -> throwIfConnected(oldState, changeAction)
                }
            }
            is Action.SetFinalAmount -> {
                // The final amount follows either HasGratuityValue directly or
                // InstallmentSelected. In both cases the action's transaction replaces the old one
                // after the ids match.
                when {
                    oldState is MiuraReader.State.HasGratuityValue -> {

                        when(oldState.transaction.id == changeAction.transaction.id) {
                            true -> {
                                MiuraReader.State.HasFinalAmount(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = changeAction.transaction,
                                    cardEvent = oldState.cardEvent
                                )
                            }
                            else -> {
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }
                    oldState is MiuraReader.State.InstallmentSelected -> {
                        when(oldState.transaction.id == changeAction.transaction.id) {
                            true -> {
                                MiuraReader.State.HasFinalAmount(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = changeAction.transaction,
                                    cardEvent = oldState.cardEvent
                                )
                            }
                            else -> {
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }

                    else -> throwIfConnected(oldState, changeAction)
                }
            }
            else -> oldState
        }
    }

}
