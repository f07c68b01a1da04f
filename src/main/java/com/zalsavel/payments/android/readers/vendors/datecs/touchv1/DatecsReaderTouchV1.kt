package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.PaymentCanceledMessageCommand
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.ThankYouMessageCommand
import com.zalsavel.payments.android.payment.TransactionApprovedMessageCommand
import com.zalsavel.payments.android.payment.TransactionAuthorizerReaderCommand
import com.zalsavel.payments.android.payment.TransactionReaderCommands
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorReaderCommand
import com.zalsavel.payments.android.payment.TransactionValidatorStateReaderCommand
import com.zalsavel.payments.android.payment.TransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.manager.readers
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.SequenceNumberImpl
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

class DatecsReaderTouchV1(
    private val name: String,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderTouchV1Transport,
    state: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader {

    private val logger = Log.DatecsReaderTouchV1

    private val sequence = SequenceNumberImpl()

    /**
     * The initial reader state comes from the constructor and defaults to
     * DatecsReader.State.Initial. Changes to it go through mutate.
     */
    override val state: MutableState<ReaderState> = MutableState.create(state, this::mutate)

    /**
     * Turns each transport state into a reader action. The reader reacts to the transport only
     * through action, never directly from this callback.
     */
    private val transportObserver = object : StateObserver<ReaderTouchV1Transport.State> {
            override fun onNext(state: ReaderTouchV1Transport.State) {
                // Every transport state is logged before it is dispatched, including ones that
                // trigger no action.
                logger.d("New transport state: $state")
                when (state) {
                    is ReaderTouchV1Transport.State.Ready -> {
                        action(Action.TransportReady)
                    }
                    is ReaderTouchV1Transport.State.Disconnected -> {
                        action(Action.TransportDisconnected)
                    }
                    is ReaderTouchV1Transport.State.Timeout -> {
                        // A timeout reported by the transport is handled as a command timeout, not
                        // as a disconnect.
                        action(Action.CommandTimeout)
                    }
                    is ReaderTouchV1Transport.State.Received -> {
                        // The response travels with the command it belongs to, so the action
                        // handling it keeps that pairing.
                        action(Action.Response(state.command, state.response))
                    }
                    is ReaderTouchV1Transport.State.Invalid -> {
                        // An invalid transport has its own action, separate from
                        // TransportDisconnected.
                        action(Action.InvalidTransport)
                    }
                    is ReaderTouchV1Transport.State.NotSent -> {
                        action(Action.CommandNotSent)
                    }
                }
            }
        }

    /**
     * Translates each incoming ReaderCommand into one Action and returns action's result. No work
     * is done here beyond copying the command's fields into the action.
     */
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: $command")
        // Branches are checked top to bottom and the first matching `is` wins. If a command type
        // is a subtype of another listed type, its position decides which action it becomes. Add
        // new types above the else branch, or they fall through to Action.Request.
        return when (command) {
            // Manager commands
            is ManagerReaderCommand.Connect -> {
                action(Action.Connect)
            }
            is ManagerReaderCommand.Disconnect -> {
                action(Action.Disconnect)
            }

            // Configuration commands
            is ReaderConfigurator.Command.SetNotConfigured -> {
                action(Action.SetNotConfiguredState)
            }
            is ReaderConfigurator.Command.Start -> {
                action(Action.ConfigurationStart(command.message, command.context))
            }
            is ReaderConfigurator.Command.Batch -> {
                action(Action.ConfigurationBatch(command.commands, command.context))
            }
            is ReaderConfigurator.Command.BatchResult -> {
                action(Action.ConfigurationBatchResult(command.results, command.context))
            }
            is ReaderConfigurator.Command.FinishCommunication -> {
                // The named commands, software update and PIN bypass support all reach the reader
                // in one action, so they are applied together.
                action(
                    Action.FinishConfigurationCommand(
                        command.namedCommands,
                        command.softwareUpdate,
                        command.pinByPassSupport
                    )
                )
            }
            is ReaderConfigurator.Command.SetDone -> {
                action(Action.ConfigurationDone(command.configuration))
            }
            is ReaderConfigurator.Command.SetFailed -> {
                action(Action.ConfigurationFailed(command.error, command.message))
            }

            // Descriptors fetcher
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> {
                action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            }
            is DatecsUpdateDescriptorsFetcher.Command.Done -> {
                action(Action.UpdateDescriptorsDone(command.status))
            }
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> {
                action(Action.UpdateDescriptorsFailed(command.error, command.message))
            }

            // Transactions
            is TransactionReaderCommands.Start -> {
                action(Action.StartTransaction(command.transaction))
            }
            is TransactionReaderCommands.Approved -> {
                action(Action.TransactionApproved(command.id, command.payload))
            }

            is DatecsDescriptorsFetcherCommands.SetBatch -> {
                action(Action.DescriptorFetcherBatch(command.commands))
            }
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> {
                action(Action.SetHasDescriptors(command.descriptors))
            }
            is DatecsDescriptorsFetcherCommands.Failed -> {
                action(Action.DescriptorFetcherFailed(command.reason))
            }

            // - gratuity commands
            is GratuityManager.Command.RequestGratuity -> {
                action(Action.RequestGratuity(command.transaction, command.requestType, command.command))
            }
            is GratuityManager.Command.SetGratuityValue -> {
                action(Action.SetGratuityValue(command.transaction))
            }
            is GratuityManager.Command.ShowErrorMessage -> {
                action(
                    Action.ShowGratuityErrorMessage(
                        command.transactionId,
                        command.message,
                        command.error
                    )
                )
            }
            is GratuityManager.Command.Failed -> {
                action(Action.FailGratuity(command.transactionId, command.reason))
            }
            // -- installment
            is InstallmentManager.Command.WaitForInstallment -> {
                action(Action.WaitForInstallment(command.id, command.options, command.message))
            }
            is InstallmentManager.Command.SelectInstallment -> {
                action(Action.SelectInstallment(command.id, command.option))
            }
            is InstallmentManager.Command.SetFinalAmount -> {
                action(Action.SetFinalAmount(command.transaction))
            }
            is InstallmentManager.Command.Failed -> {
                action(Action.FailInstallment(command.transactionId, command.reason))
            }

            // transaction initializer
            is DatecsTransactionsInitializer.Command.RunCommand -> {
                action(Action.InitTransaction(command.command, command.context))
            }
            is DatecsTransactionsInitializer.Command.RequestAuth -> {
                action(Action.RequestAuth(command.transactionId, command.config, command.response))
            }
            is DatecsTransactionsInitializer.Command.RequestValidation -> {
                action(
                    Action.RequestValidation(
                        command.transactionId,
                        command.config,
                        command.response
                    )
                )
            }
            is TransactionsInitializer.Command.SelectExtApp -> {
                // Unlike the other initializer commands, this one passes the whole command object
                // along with its transaction id.
                action(Action.SelectExtApp(command.transactionId, command))
            }
            is DatecsTransactionsInitializer.Command.Failed -> {
                action(Action.InitTransactionFailed(command.reason))
            }

            // - authorizer commands
            is TransactionAuthorizerReaderCommand.Failed -> {
                action(Action.TransactionAuthorizerFailed(command.id, command.reason))
            }
            is TransactionAuthorizerReaderCommand.Batch -> {
                action(
                    Action.TransactionAuthorizerBatch(
                        command.id,
                        command.commands,
                        command.transactionConfig
                    )
                )
            }
            is TransactionAuthorizerReaderCommand.BatchDone -> {
                action(Action.TransactionAuthorizerBatchDone(command.id))
            }
            is TransactionAuthorizerReaderCommand.RunCommand -> {
                action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            }

            // - validation commands
            is TransactionValidatorStateReaderCommand.SetValidated -> {
                action(Action.SetTransactionValidated(command.id, command.payload))
            }
            is TransactionValidatorStateReaderCommand.Failed -> {
                action(Action.SetValidationFailed(command.id, command.reason))
            }
            is TransactionValidatorStateReaderCommand.Restart -> {
                action(Action.TransactionValidationRestart(command.transaction))
            }
            // Commands for removing card
            is RemoveCardCommand.GetCardStatus -> {
                action(Action.GetCardStatus(command.transactionId))
            }
            is RemoveCardCommand.ShowRemoveCardMessage -> {
                // The whole command is passed on rather than selected fields.
                action(Action.ShowRemoveCardMessage(command))
            }
            is RemoveCardCommand.SetCardIsRemoved -> {
                action(Action.RemoveCard(command.transactionId))
            }
            // Commands for collecting signature
            is TransactionReaderCommands.RequireSignature -> {
                action(
                    Action.TransactionRequireSignature(
                        command.id,
                        command.message,
                        command.merchantInfo,
                        command.payload
                    )
                )
            }
            is TransactionReaderCommands.SignatureCollected -> {
                action(Action.TransactionSignatureCollected(command.id, command.signature))
            }
            is TransactionSignatureCollectorReaderCommand.SetUploaded -> {
                action(
                    Action.TransactionSignatureUploaded(
                        command.transactionId,
                        command.cardPaymentUUID
                    )
                )
            }
            is TransactionSignatureCollectorReaderCommand.Failed -> {
                action(Action.TransactionSignatureFailed(command.transactionId, command.reason))
            }

            // messages
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> {
                action(Action.ShowApprovedMessage(command.transactionId, command.message))
            }
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> {
                action(Action.SetApprovedMessageShown(command.transactionId))
            }
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> {
                action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            }
            is ThankYouMessageCommand.ShowThankYouMessage -> {
                action(Action.ShowThankYouMessage(command.transactionId, command.message))
            }

            is TransactionReaderCommands.Complete -> {
                action(Action.CompleteTransaction(command.id))
            }
            is TransactionReaderCommands.Cancel -> {
                action(Action.CancelTransaction(command.id, command.reason))
            }

            is ManagerReaderCommand.SetReadyState -> {
                action(Action.SetReady(command.message))
            }
            is ManagerReaderCommand.SetWaitingAmount -> {
                action(Action.SetWaitingForAmount(command.message))
            }
            is ManagerReaderCommand.StopTransaction -> {
                action(Action.StopTransaction)
            }
            is ManagerReaderCommand.SetUpdating -> {
                action(Action.SetUpdating(command.message))
            }

            is DatecsSoftwareUpdater.Command.SetFailed -> {
                action(Action.UpdateSetFailed(command.error))
            }
            is DatecsSoftwareUpdater.Command.SetBatch -> {
                // UpdateSetBatch takes no arguments, so nothing is read from this command.
                action(Action.UpdateSetBatch)
            }
            is DatecsSoftwareUpdater.Command.SetInProgress -> {
                action(Action.UpdateSetInProgress(command.commands, command.context))
            }
            is DatecsSoftwareUpdater.Command.RunCommand -> {
                action(Action.UpdateRunCommand(command.command))
            }
            is DatecsSoftwareUpdater.Command.SetRebooting -> {
                action(Action.UpdateSetRebooting(command.command))
            }
            is DatecsSoftwareUpdater.Command.Restart -> {
                action(Action.UpdateRestart)
            }
            is DatecsSoftwareUpdater.Command.Reconnect -> {
                action(Action.UpdateReconnect)
            }
            is DatecsSoftwareUpdater.Command.RebootTimeout -> {
                action(Action.UpdateRebootTimeout)
            }
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> {
                action(Action.UpdateTransaction(command.transaction))
            }
            else -> {
                // Any command not matched above is wrapped in Action.Request, and its result is
                // the negation of what action returns. Every other branch returns action's result
                // unchanged, so callers see the opposite sense for this fallback.
                !action(Action.Request(command))
            }
        }
    }
}
