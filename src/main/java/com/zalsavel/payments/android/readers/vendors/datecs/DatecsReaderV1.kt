package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Peripheral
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
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.manager.readers
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reader driven as a state machine: each ReaderCommand and transport event becomes an Action, and
 * reduce computes the next ReaderState. By default the transport is built from the peripheral's
 * address and the readers events loop is used. The initial state can be overridden, with Initial
 * as the default.
 */
internal class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    state: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader {

    /**
     * Describes a CroneCommand that arrived in a ReaderState with no handling for it. The message
     * names both the command and the state, so the mismatch can be identified from logs.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * The logger is keyed by peripheral address, so log lines from several connected readers can
     * be told apart.
     */
    private val logger: Log = Log.datecsReaderV1[peripheral.address]

    /**
     * The current ReaderState is held here, and ::mutate is passed to MutableState.create together
     * with the starting state.
     */
    private val _state = MutableState.create<ReaderState>(state, ::mutate)

    private val sequence = SequenceNumberImpl()

    /**
     * Exposes the mutable state only through the read-only State type. Outside code can observe
     * it, and changes go through command().
     */
    override val state: com.zalsavel.android.commons.state.State<ReaderState>
        get() = _state

    // Translates transport state changes into reader actions
    private val transportObserver = object : StateObserver<ReaderV1Transport.State> {
        // Transport state changes are turned into Actions so that they go through the same reducer
        // as caller commands. A Timeout arrives as CommandTimeout, and NotSent arrives as
        // CommandNotSent, so reduce must handle them separately from a Disconnected transport.
        override fun onNext(state: ReaderV1Transport.State) {
            // Only the state's class name is logged here. Received payloads appear in the Action
            // logged by action().
            logger.d("New transport state: ${state.javaClass.simpleName}")
            // The when covers every ReaderV1Transport.State subtype the observer handles. A new
            // transport state needs a branch here, otherwise it never reaches reduce.
            when (state) {
                is ReaderV1Transport.State.Ready -> action(Action.TransportReady)
                is ReaderV1Transport.State.Disconnected -> action(Action.TransportDisconnected)
                is ReaderV1Transport.State.Timeout -> action(Action.CommandTimeout)
                is ReaderV1Transport.State.Received -> action(Action.Response(state.command, state.response))
                is ReaderV1Transport.State.Invalid -> action(Action.InvalidTransport)
                is ReaderV1Transport.State.NotSent -> action(Action.CommandNotSent)
            }
        }
    }

    /**
     * Maps each known ReaderCommand subtype one-to-one onto an Action and feeds it to the reducer.
     * Commands that match no branch are wrapped in Action.Request, so new command types still
     * reach reduce without a dedicated branch.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's class name is logged, not its fields.
        logger.d("Command: ${command.javaClass.simpleName}")
        // Branch order only matters if one command type is a subtype of another, because the first
        // matching "is" wins. Fields are copied into the Action explicitly, so reduce never
        // depends on the command object itself, except for ShowRemoveCardMessage and Request.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)

            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(
                Action.ConfigurationStart(
                    command.message,
                    command.context
                )
            )

            is ReaderConfigurator.Command.Batch -> action(
                Action.ConfigurationBatch(
                    command.commands,
                    command.context
                )
            )
            is ReaderConfigurator.Command.BatchResult -> action(
                Action.ConfigurationBatchResult(
                    command.results,
                    command.context
                )
            )
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport)
            )
            is ReaderConfigurator.Command.SetDone -> action(
                Action.ConfigurationDone(
                    command.configuration
                )
            )
            is ReaderConfigurator.Command.SetFailed -> action(
                Action.ConfigurationFailed(
                    command.error,
                    command.message
                )
            )

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(
                command.context,
                command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error,
                command.message))


            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id,
                command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(Action.RequestGratuity(command.transaction,
                command.requestType,
                command.command))
            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(Action.ShowGratuityErrorMessage(command.transactionId,
                command.message,
                command.error))
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId,
                command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(Action.WaitForInstallment(command.id,
                command.options,
                command.message))
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id,
                command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId,
                command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(Action.RequestAuth(command.transactionId,
                command.config,
                command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(Action.RequestValidation(command.transactionId,
                command.config,
                command.response))
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id,
                command.reason))
            is TransactionAuthorizerReaderCommand.Batch -> action(Action.TransactionAuthorizerBatch(command.id,
                command.commands,
                command.transactionConfig))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id,
                command.command))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id,
                command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id,
                command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature -> action(Action.TransactionRequireSignature(command.id,
                command.message,
                command.merchantInfo,
                command.payload))
            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id,
                command.signature))
            is TransactionSignatureCollectorReaderCommand.SetUploaded -> action(Action.TransactionSignatureUploaded(command.transactionId,
                command.cardPaymentUUID))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId,
                command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId,
                command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId,
                command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId,
                command.message))

            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))

            is TransactionReaderCommands.Cancel -> action(Action.CancelTransaction(command.id,
                command.reason))

            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))

            is DatecsSoftwareUpdater.Command.SetFailed -> action((Action.UpdateSetFailed(command.error)))
            is DatecsSoftwareUpdater.Command.SetBatch -> action((Action.UpdateSetBatch))
            is DatecsSoftwareUpdater.Command.SetInProgress -> action((Action.UpdateSetInProgress(command.commands,
                command.context)))
            is DatecsSoftwareUpdater.Command.RunCommand -> action((Action.UpdateRunCommand(command.command)))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action((Action.UpdateSetRebooting(command.command)))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)

            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))

            else -> !action(Action.Request(command))
        }
    }

    /**
     * Every caller command and transport event ends up here, so all state transitions go through
     * reduce inside _state.update. The Boolean result is whatever update returns; callers of
     * command() receive it as-is.
     */
    private fun action(action: Action): Boolean = _state.update {
        // reduce gets the current state and the action and returns the next state. The log line
        // below records both, which makes the before and after state traceable for each action.
        val state = reduce(it, action)
        // "it" is the state before the action and "state" is the result returned to update.
        logger.d("State: $it -> $state. Action: $action")
        state
    }
}
