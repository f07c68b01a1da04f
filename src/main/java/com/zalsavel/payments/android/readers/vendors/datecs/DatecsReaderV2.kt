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
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.manager.readers
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Datecs reader driven through a ReaderV2Transport. Both incoming commands and transport events
 * are turned into Action values and passed to action, so all handling goes through that single
 * entry point.
 */
public class DatecsReaderV2(
    private val peripheral: Peripheral,
    private val name: String,
    private val color: ReaderColor,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV2Transport = ReaderV2TransportImpl(peripheral.address, loop),
    state: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {

    /**
     * One logger per peripheral address, so log lines from several readers can be told apart.
     */
    private val logger: Log = Log.datecsReaderV2[peripheral.address]

    private val sequence = SequenceNumberImpl()

    /**
     * The starting value is the constructor's state argument. That argument is a
     * DatecsReader.State, so it must be a subtype of ReaderState for this to compile. Every update
     * passes through mutate.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(state, ::mutate)

    /**
     * The mutable state is exposed only under the read-only State type, so callers holding this
     * property cannot set it through that type.
     */
    override val state: com.zalsavel.android.commons.state.State<ReaderState> = _state

    // Translates transport state changes into reader actions
    private val transportObserver: StateObserver<ReaderV2Transport.State> = object : StateObserver<ReaderV2Transport.State> {
        override fun onNext(state: ReaderV2Transport.State) {
            // Only these six transport states produce an action; every other state is ignored.
            when (state) {
                is ReaderV2Transport.State.ConnectedToRx -> action(Action.Connected)
                is ReaderV2Transport.State.AwaitingForPower -> action(Action.AwaitingRx(state.cnValue))
                is ReaderV2Transport.State.Disconnected -> action(Action.DisconnectTransport)
                is ReaderV2Transport.State.Received -> action(Action.Response(state.command, state.response))
                is ReaderV2Transport.State.Timeout -> action(Action.CommandTimeout)
                is ReaderV2Transport.State.NotSent -> action(Action.CommandNotSent)
                else -> {}
            }
        }
    }

    /**
     * Each known command is rewrapped as an Action with the fields it needs, and the result of
     * action is returned. The when checks branches from top to bottom, so if a command matched two
     * branches, only the earlier one would apply.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the class name is logged. Command contents, such as wake-up data, encryption
        // settings or transaction details, are never written here.
        logger.d("Scheduling command ${command.javaClass.simpleName}")
        // Unknown command types are not rejected. They fall through to the final branch and are
        // wrapped as a generic request.
        return when (command) {
            is DatecsReaderCommand.CheckSleep -> action(Action.CheckSleep)
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)
            is ReaderCommand.WakeUp -> action(Action.WakeUp)
            is DatecsReaderCommand.SendWakeupChain -> action(Action.SendWakeupChain(command.data))
            is DatecsReaderCommand.SetupEncryption -> action(Action.SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> action(Action.SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))
            is GratuityManager.Command.RequestGratuity -> action(Action.RequestGratuity(command.transaction, command.requestType, command.command))
            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(Action.RequestAuth(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(Action.RequestValidation(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason))
            is TransactionAuthorizerReaderCommand.Batch -> action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))
            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.SetUploaded -> action(Action.TransactionSignatureUploaded(command.transactionId, command.cardPaymentUUID))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(Action.CancelTransaction(command.id, command.reason))
            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            else -> {
                // Unlike every other branch, the Boolean from action is inverted here, so when
                // action returns true for a command with no dedicated mapping, the caller gets
                // false, and vice versa.
                action(Action.Request(command)).not()
            }
        }
    }

}
