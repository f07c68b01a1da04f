/*
 * Drives one card reader as a state machine. Manager commands enter through command(), become
 * Action values and are reduced against the current ReaderState inside _state.update. mutate then
 * sends the transport whatever the change from old to new state calls for. Replies and events from
 * ReaderV2Transport return through transportObserver as actions and are reduced the same way:
 * first by any batch state in force, then by reader command code. One SequenceNumberImpl numbers
 * every outgoing command, and batch states count a reply as a result only when its sequence
 * matches the outstanding request. Actions that do not fit a connected state raise AssertionError.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.PaymentCanceledMessageCommand
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.ThankYouMessageCommand
import com.zalsavel.payments.android.payment.TransactionApprovedMessageCommand
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionAuthorizerReaderCommand
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderCommands
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorReaderCommand
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.payment.TransactionValidatorStateReaderCommand
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.*
import com.zalsavel.payments.android.readers.vendors.datecs.ReaderV2Transport.Command
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CANCEL_GRATUITY
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CANCEL_TX
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CAPTURE_GRATUITY
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_INSERTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_REMOVED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_SWIPED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CHARGING_STARTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CHARGING_STOPPED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_COMPLETE_PAIRING
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CONFIRMATION_VALUE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CTLS_CARD_READ
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DEVICE_CVM_REQUIRED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DISPLAY_CHECK_VALUE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DISPLAY_TEXT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_FINALIZE_BONDING
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_GET_CARD_STATUS
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_INIT_TX
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_NONCE_VALUE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_ONLINE_AUTH_REQUIRED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_ONLINE_PIN_COMPLETED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_DIGIT_ENTERED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_CANCELED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_START_PAIRING
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRANSACTION_COMPLETED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_CARD
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_INTERFACE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_CANCELED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_TIMEOUT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.STATUS_CHECK_VALUE_REJECTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.STATUS_CHECK_VALUE_TIMOUT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.STATUS_OK
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.util.UUID

internal class DatecsReaderV2 @JvmOverloads constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val color: ReaderColor,
    private val loop: EventsLoop = ReadersManagerKt.getReaders(EventsLoop.Companion),
    private val transport: ReaderV2Transport = ReaderV2TransportImpl(peripheral.address, loop),
    state: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {

    /**
     * Logger looked up by the peripheral's address. Every reduced transition, every scheduled
     * command and every dropped Request is written through it.
     */
    private val logger: Log = DatecsReaderV2Kt.getDatecsReaderV2(Log)[peripheral.address]

    /**
     * Single counter shared by every outgoing command. doSend and mutate take a value when they
     * send. The RequestGratuity and InitTransaction reducers also take one when they build their
     * commands, so reducing those actions advances the counter before anything is sent. Replies
     * are matched to requests by comparing these values.
     */
    private val sequence = SequenceNumberImpl()
    /**
     * Holds the current ReaderState, starting from the constructor's state. mutate is handed over
     * here and turns each transition into transport commands, while reduce mostly just computes
     * the next state.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(state, ::mutate)
    /**
     * Exposes _state through the read-only State type, so callers can observe it but cannot set
     * it.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderState> = _state
    // Translates transport state changes into reader actions
    private val transportObserver: StateObserver<ReaderV2Transport.State> = object : StateObserver<ReaderV2Transport.State> {
        // Registered with loop when the reader enters AttachedToTransport. A Received state
        // carries both the command the transport had outstanding and the reply, which lets the
        // batch handlers compare sequences. Transport states not listed here produce no action.
        override fun onNext(state: ReaderV2Transport.State) {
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
     * Maps each known manager command onto its Action and reduces it at once on the calling
     * thread. It returns whatever _state.update returns. The first matching is-branch wins, so a
     * command type matched earlier never reaches a later branch.
     */
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Scheduling command ${command.javaClass.simpleName}")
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
                // Any other command, such as the pairing steps, GetInfo and the batch RunCommand
                // types, is wrapped in Request. That reducer sends the command only in the
                // matching state and always returns the state it received. The Boolean from update
                // is negated before it is returned.
                action(Action.Request(command)).not()
            }
        }
    }
    /**
     * Thrown by throwIfConnected when an action reaches a connected state that has no transition
     * for it. Nothing in this class catches it, so it leaves through action() and command().
     */
    private class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")
    /**
     * Thrown when a reader reply arrives in a state that cannot take it. onInitTransaction,
     * onTransactionCanceled, onCardStatus and the PIN and online-auth handlers throw it directly,
     * whatever the connection state.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
    /**
     * Runs reduce on the current state inside the holder's update, then logs the old state, the
     * new state and the action. Exceptions from reduce are not caught here.
     */
    private fun action(action: Action) = _state.update {
        reduce(it, action).also { newState ->
            logger.d("State: $it -> $newState Action: $action")
        }
    }
    /**
     * Queues an action on loop instead of reducing it now. mutate uses it to replay stored reader
     * events as separate actions, each reduced later against whichever state is current at that
     * time.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }
    /**
     * Dispatches on the runtime Action subtype, so Kotlin picks the overload whose parameter type
     * matches. The when is an expression over a sealed class, so a new Action subclass will not
     * compile until it has a branch here and an overload below.
     */
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        val nextState = when (action) {
            is Action.Connect -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
            is Action.DisconnectTransport -> reduce(state, action)
            is Action.Connected -> reduce(state, action)
            is Action.AwaitingRx -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Response -> reduce(state, action)
            is Action.SetEncryption -> reduce(state, action)
            is Action.SetKeyIsInvalid -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
            is Action.ConfigurationStart -> reduce(state, action)
            is Action.ConfigurationBatch -> reduce(state, action)
            is Action.ConfigurationBatchResult -> reduce(state, action)
            is Action.FinishConfigurationCommand -> reduce(state, action)
            is Action.ConfigurationFailed -> reduce(state, action)
            is Action.ConfigurationDone -> reduce(state, action)
            is Action.SetNotConfiguredState -> reduce(state, action)
            is Action.UpdateDescriptorsBatch -> reduce(state, action)
            is Action.UpdateDescriptorsDone -> reduce(state, action)
            is Action.UpdateDescriptorsFailed -> reduce(state, action)
            is Action.StartTransaction -> reduce(state, action)
            is Action.TransactionApproved -> reduce(state, action)
            is Action.DescriptorFetcherBatch -> reduce(state, action)
            is Action.DescriptorFetcherFailed -> reduce(state, action)
            is Action.SetHasDescriptors -> reduce(state, action)
            is Action.RequestGratuity -> reduce(state, action)
            is Action.FailGratuity -> reduce(state, action)
            is Action.SetGratuityValue -> reduce(state, action)
            is Action.ShowGratuityErrorMessage -> reduce(state, action)
            is Action.FailInstallment -> reduce(state, action)
            is Action.WaitForInstallment -> reduce(state, action)
            is Action.SelectInstallment -> reduce(state, action)
            is Action.SetFinalAmount -> reduce(state, action)
            is Action.InitTransaction -> reduce(state, action)
            is Action.RequestAuth -> reduce(state, action)
            is Action.RequestValidation -> reduce(state, action)
            is Action.InitTransactionFailed -> reduce(state, action)
            is Action.TransactionAuthorizerFailed -> reduce(state, action)
            is Action.WakeUp -> reduce(state, action)
            is Action.SendWakeupChain -> reduce(state, action)
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)
            is Action.CancelTransaction -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)
            is Action.SetWaitingForAmount -> reduce(state, action)
            is Action.StopTransaction -> reduce(state, action)
            is Action.CheckSleep -> reduce(state, action)
            is Action.SetUpdating -> reduce(state, action)
            is Action.UpdateSetInProgress -> reduce(state, action)
            is Action.UpdateRunCommand -> reduce(state, action)
            is Action.UpdateSetFailed -> reduce(state, action)
            is Action.UpdateSetBatch -> reduce(state, action)
            is Action.UpdateSetRebooting -> reduce(state, action)
            is Action.UpdateRestart -> reduce(state, action)
            is Action.UpdateReconnect -> reduce(state, action)
            is Action.UpdateRebootTimeout -> reduce(state, action)
            is Action.UpdateTransaction -> reduce(state, action)
        }
        return nextState
    }
    /**
     * Only Initial and Disconnected start a connection. AttachedToTransport makes mutate register
     * transportObserver. A Disconnected report from the transport then moves the reader to
     * Connecting, and mutate answers that with Command.Connect. In every other state Connect is
     * ignored.
     */
    private fun reduce(state: ReaderState, action: Action.Connect): ReaderState {
        return when (state) {
            is ReaderState.Initial,
            is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
            else -> state
        }
    }
    /**
     * Wakes a reader in DeepSleep by moving it to Connecting, which mutate accepts from DeepSleep
     * and answers with Command.Connect. In any other state the check does nothing.
     */
    private fun reduce(state: ReaderState, action: Action.CheckSleep): ReaderState {
        return when (state) {
            is DatecsReader.State.DeepSleep -> DatecsReader.State.Connecting
            else -> state
        }
    }
    /**
     * Initial, Disconnecting and Disconnected stay as they are. Every other state, connected or
     * not, moves to Disconnecting, whose mutate branch sends Command.Disconnect. The transport's
     * Disconnected report then arrives as DisconnectTransport and completes the change.
     */
    private fun reduce(state: ReaderState, action: Action.Disconnect): ReaderState {
        return when (state) {
            is ReaderState.Initial,
            is ReaderState.Disconnecting,
            is ReaderState.Disconnected -> state
            else -> DatecsReader.State.Disconnecting
        }
    }
    /**
     * Handles the transport reporting that the link is down. During an update reboot this leads to
     * UpdateApplying, keeping info, stats and configuration. Right after attaching it leads to
     * Connecting. After FallingInSleep it becomes DeepSleep. Anything else ends in Disconnected,
     * where mutate removes transportObserver.
     */
    private fun reduce(state: ReaderState, action: Action.DisconnectTransport): ReaderState {
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(state.info, state.stats, state.configuration)
            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep
            else -> DatecsReader.State.Disconnected
        }
    }
    /**
     * Once the link is up, each connecting path ends in Unauthorized: first connect, waking from
     * sleep, or reconnecting after an update. From there the reader must pair or have its key
     * verified. Other states ignore the report.
     */
    private fun reduce(state: ReaderState, action: Action.Connected): ReaderState {
        return when (state) {
            DatecsReader.State.Connecting,
            is DatecsReader.State.Sleeping,
            is DatecsReader.State.AwaitingAwake,
            is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
            else -> state
        }
    }
    /**
     * The transport reports AwaitingForPower with a cn value. While waking up or rebooting nothing
     * changes. During Connecting the value is kept in Sleeping, so WakeUp can carry it into
     * WakingUp. Any other state is taken as falling asleep, and a later DisconnectTransport turns
     * FallingInSleep into DeepSleep.
     */
    private fun reduce(state: ReaderState, action: Action.AwaitingRx): ReaderState {
        return when (state) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting -> state
            is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(action.cnData)
            else -> DatecsReader.State.FallingInSleep
        }
    }
    /**
     * Guards raw commands by state. Each pairing step is sent only in the state produced by the
     * previous step's reply: Unauthorized, PairingStarted, ConfirmShared, NonceShared, then
     * CheckValueConfirmed. GetInfo is sent only in Unknown, and each batch command only in its own
     * batch state. Otherwise the command is logged and dropped. Sending happens inside the reducer
     * through doSend. Command types not listed are neither sent nor logged.
     */
    private fun reduce(state: ReaderState, action: Action.Request): ReaderState {
        when (action.command) {
            is DatecsReaderCommand.StartPairing -> {
                if (state is DatecsReader.State.Unauthorized) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.ShareConfirm -> {
                if (state is DatecsReader.State.PairingStarted) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.ShareNonce -> {
                if (state is DatecsReader.State.ConfirmShared) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.DisplayCheckValue -> {
                if (state is DatecsReader.State.NonceShared) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsReaderCommand.FinalizeBonding -> {
                if (state is DatecsReader.State.CheckValueConfirmed) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is ManagerReaderCommand.GetInfo -> {
                if (state is ReaderState.Unknown) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                if (state is DatecsReader.State.ConfigurationBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                if (state is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (state is DatecsReader.State.FetchDescriptorsBatch) {
                    doSend(action.command)
                } else {
                    logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
                }
            }
        }
        // The state never changes here, whether the command was sent or dropped.
        return state
    }
    /**
     * Batch states receive every reply first, before the validity check. Each batch handler then
     * decides by sequence whether the reply is a result. Only outside batch states does an invalid
     * reply force Disconnecting. Valid replies are dispatched by command code, and unknown codes
     * are logged and ignored.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState = when {
        state is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(state, response.request, response.response)
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(state, response.request, response.response)
        // Covers the descriptor-fetch states, including the canceled one, which waits for the
        // outstanding reply before declining.
        state is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(state, response.request, response.response)
        // In all three online-auth batch states, every reply, solicited or not, goes to an
        // onOnlineAuthResponse overload. That overload stores it as a result or buffers it as an
        // event.
        state is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(state, response.request, response.response)
        state is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(state, response.request, response.response)
        !response.response.isValid() -> {
            logger.d("Not valid command received: ${response.response}")
            DatecsReader.State.Disconnecting
        }

        else -> when (response.response.command) {
            // The device-info reply serves two purposes: the first identification in Unknown and
            // the battery refresh in FetchingBatteryStats.
            COMMAND_DEVICE_INFO -> onDeviceInfo(state, response.response)
            COMMAND_GET_CARD_STATUS -> onCardStatus(state, response.response)
            COMMAND_INIT_TX -> onInitTransaction(state, response.response)
            COMMAND_CANCEL_TX -> onTransactionCanceled(state, response.response)
            COMMAND_CAPTURE_GRATUITY -> onCaptureGratuity(state, response.response)
            COMMAND_ONLINE_AUTH_REQUIRED -> onOnlineAuthRequired(state, response.response)
            COMMAND_TRANSACTION_COMPLETED -> onTransactionCompleted(state, response.response)
            // Online PIN completion moves the reader to authorization. The PIN-entry start, cancel
            // and digit events below track the PIN prompt shown on the reader.
            COMMAND_ONLINE_PIN_COMPLETED -> onOnlinePinCompleted(state, response.response)
            COMMAND_PIN_ENTRY_STARTED -> onPinEntranceStarted(state, response.response)
            COMMAND_PIN_ENTRY_CANCELED -> onPinEntranceCanceled(state, response.response)
            COMMAND_PIN_DIGIT_ENTERED -> onPinDigitEntered(state, response.response)
            COMMAND_DISPLAY_TEXT -> onDisplayText(state, response.response)
            // Also carries the outcome of the key check sent from VerifyKey; onStartPairing tells
            // the two apart by state.
            COMMAND_START_PAIRING -> onStartPairing(state, response.response)
            // Each pairing reply below is acted on only in the state the previous step produced,
            // and is ignored in any other state.
            COMMAND_CONFIRMATION_VALUE -> onConfirmShared(state, response.response)
            COMMAND_NONCE_VALUE -> onNonceShared(state, response.response)
            COMMAND_DISPLAY_CHECK_VALUE -> onDisplayCheckValue(state, response.response)
            COMMAND_FINALIZE_BONDING -> onFinalizeBonding(state, response.response)
            COMMAND_COMPLETE_PAIRING -> onCompletePairing(state, response.response)
            // Insert, swipe and contactless read all go through onCardPresented, which only
            // records the kind of presence in stats. Removal has its own handler because more
            // states track it.
            COMMAND_CARD_INSERTED -> onCardPresented(state, CardPresenceState.CardInserted)
            COMMAND_CARD_REMOVED -> onCardRemoved(state, response.response)
            COMMAND_CARD_SWIPED -> onCardPresented(state, CardPresenceState.CardSwiped)
            COMMAND_CTLS_CARD_READ -> onCardPresented(state, CardPresenceState.CtlsCardRead)
            COMMAND_DEVICE_CVM_REQUIRED -> onDeviceCvmRequired(state, response.response)
            COMMAND_TRY_OTHER_CARD -> onTryOtherCard(state, response.response)
            COMMAND_TRY_OTHER_INTERFACE -> onTryOtherInterface(state, response.response)
            // Charging start and stop share one handler, which receives a flag.
            COMMAND_CHARGING_STARTED -> onChargeStateChanged(state, true)
            COMMAND_CHARGING_STOPPED -> onChargeStateChanged(state, false)
            else -> {
                logger.e("Unknown command received: ${response.response}")
                state
            }
        }
    }
    /**
     * From Unauthorized the key must be checked first. VerifyKey makes mutate send the key's kcv,
     * and a zero-status reply leads to Unknown, where mutate switches the transport to encryption.
     * After fresh pairing, encryption is enabled here at once and the state goes straight to
     * Unknown. mutate's Unknown branch encrypts only when coming from VerifyKey, so the transport
     * is told once.
     */
    private fun reduce(state: ReaderState, encryption: Action.SetEncryption): ReaderState = when (state) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            transport.command(ReaderV2Transport.Command.Encrypt(encryption.encryption))
            DatecsReader.State.Unknown
        }
        else -> state
    }
    /**
     * An invalid key reported before authorization moves the reader to Invalid. In other connected
     * states the action throws.
     */
    private fun reduce(state: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (state) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(state, invalid)
    }
    /**
     * A reply timeout drops the connection, except while disconnected or rebooting for an update.
     * In those states the state is kept, and only UpdateRebootTimeout moves Rebooting to
     * Disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }
    /**
     * Same rule as for a timeout: a command the transport could not send ends the connection,
     * unless the reader is disconnected or rebooting.
     */
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }
    /**
     * Configuration starts only from NotConfigured. ConfigurationStarting makes mutate display the
     * given message. The DISPLAY_TEXT reply moves on to ConfigurationStarted, where batches can
     * follow or Done can be declared. Elsewhere the action is ignored.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState = when {
        state is DatecsReader.State.NotConfigured -> DatecsReader.State.ConfigurationStarting(state.info, start.message, start.context)
        else -> state
    }
    /**
     * A new batch starts with no results, either right after start or after the previous batch's
     * results were handed over. onConfigurationResponse appends each matching reply while the
     * batch commands arrive as Requests.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(state.info, state.configurationContext, batch.commands, emptyList(), batch.context)
        state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(state.info, state.configurationContext, batch.commands, emptyList(), batch.context)
        else -> state
    }
    /**
     * Any configuration phase can fail. ConfigurationFailing makes mutate display the message. Its
     * DISPLAY_TEXT reply leads to ConfigurationFailed with the error, and SetNotConfiguredState
     * returns to NotConfigured so configuration can start again. In other states the failure is
     * ignored.
     */
    private fun reduce(state: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when {
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        else -> state
    }
    /**
     * Ends the batch exchange. It keeps the named commands, the software update and the PIN bypass
     * support carried by the action. Only a ConfigurationResult state accepts it.
     */
    private fun reduce(state: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return when {
            state is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationCommunicationFinished(
                state.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
            else -> state
        }
    }
    /**
     * Done is accepted after the batch exchange, or directly after start when no batch was run.
     * Either way the reader moves on to fetching update descriptors with the final configuration.
     * In other connected states the action throws.
     */
    private fun reduce(state: ReaderState, done: Action.ConfigurationDone): ReaderState = when {
        state is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.FetchUpdateDescriptors(state.info, done.configuration)
        state is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.FetchUpdateDescriptors(state.info, done.configuration)
        else -> throwIfConnected(state, done)
    }
    /**
     * Uses the result list carried by the action; the list collected in the batch state is not
     * carried into ConfigurationResult.
     */
    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when {
        state is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(state.info, state.configurationContext, result.result, result.context)
        else -> throwIfConnected(state, result)
    }
    /**
     * Only ConfigurationFailed, reached after the failure text was displayed, goes back to
     * NotConfigured, keeping the reader info.
     */
    private fun reduce(state: ReaderState, action: Action.SetNotConfiguredState): ReaderState = when {
        state is DatecsReader.State.ConfigurationFailed -> DatecsReader.State.NotConfigured(state.info)
        else -> throwIfConnected(state, action)
    }
    /**
     * Starts an update-descriptor batch with empty results; onFetchUpdateDescriptorsResponse fills
     * them by sequence match.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchUpdateDescriptorsBatch(state.info, state.configuration, batch.commands, emptyList(), batch.context)
        else -> throwIfConnected(state, batch)
    }
    /**
     * Whether or not a batch ran, the result is a fresh CardReaderStats that holds only the update
     * status. FetchingBatteryStats makes mutate send GetInfo. The DEVICE_INFO reply adds the
     * battery state and leads to FetchingCardPresenceStats, and the card-status reply then yields
     * Configured.
     */
    private fun reduce(state: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, CardReaderStats.create(updateStatus = done.status))
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, CardReaderStats.create(updateStatus = done.status))
        else -> throwIfConnected(state, done)
    }
    /**
     * Descriptor failures reuse the configuration failure path, so the message is displayed and
     * the reader ends in ConfigurationFailed.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState = when {
        state is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        state is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
        else -> throwIfConnected(state, failed)
    }

    // region Transaction
    private fun reduce(state: ReaderState, transaction: Action.StartTransaction): ReaderState = when {
        state is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction
        )
        state is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
            state.info,
            state.stats,
            state.configuration,
            state.command,
            transaction.transaction
        )
        else -> throwIfConnected(state, transaction)
    }
    /**
     * Descriptor fetching starts once the final amount is known. The batch begins with no results.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState = when {
        state is DatecsReader.State.HasFinalAmount -> DatecsReader.State.FetchDescriptorsBatch(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            batch.commands,
            emptyList()
        )
        else -> throwIfConnected(state, action = batch)
    }
    /**
     * A fetcher failure before any batch declines the transaction without a transaction config.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState = when {
        state is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(state, action = failed)
    }
    /**
     * A cancel that arrived during the batch left the reader in FetchDescriptorsCanceled. That
     * state declines with the stored reason once the fetcher reports. Otherwise HasDescriptors
     * keeps the descriptors from the action, not the raw results gathered in the batch.
     */
    private fun reduce(
        state: ReaderState,
        descriptors: Action.SetHasDescriptors
    ): ReaderState = when {
        state is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            state.reason
        )
        state is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.HasDescriptors(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            descriptors.descriptors
        )
        else -> throwIfConnected(state, action = descriptors)
    }
    /**
     * Gratuity requests act only on the transaction the reader holds. Any other id, or a state
     * with no transaction, stays unchanged. The request's command is built here with a new
     * sequence number and kept in WaitingForGratuity, and mutate sends it when that state is
     * entered. Declined, failing and completed transactions ignore the request.
     */
    private fun reduce(state: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when {
        state is TransactionReaderStates && state.transaction.id == gratuity.transaction.id -> when {
            state is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(state.info, state.stats, state.configuration, gratuity.transaction, gratuity.requestType, command = gratuity.command.toCroneCommand(sequence.nextValue()))
            state is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(state.info, state.stats, state.configuration, gratuity.transaction, gratuity.requestType, command = gratuity.command.toCroneCommand(sequence.nextValue()))
            // Ignored in these states.
            state is DatecsReader.State.TransactionDeclined -> state
            state is TransactionReaderStates.Failing -> state
            state is TransactionReaderStates.Completed -> state
            else -> throwIfConnected(state, action = gratuity)
        }
        else -> state
    }
    /**
     * A gratuity failure declines the matching transaction, whether the amount was captured yet or
     * not. Unlike RequestGratuity, a different id falls through to throwIfConnected.
     */
    private fun reduce(state: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        state is DatecsReader.State.TransactionStarted && state.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            gratuity.reason
        )
        state is DatecsReader.State.GratuityProvided && state.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            gratuity.reason
        )
        else -> throwIfConnected(state, action = gratuity)
    }
    /**
     * HasGratuityValue stores the transaction carried by the action, which replaces the stored
     * one. The next step is either an installment prompt or SetFinalAmount.
     */
    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState = when {
        state is DatecsReader.State.TransactionStarted && state.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(
            state.info,
            state.stats,
            state.configuration,
            value.transaction
        )
        state is DatecsReader.State.GratuityProvided && state.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(
            state.info,
            state.stats,
            state.configuration,
            value.transaction
        )
        else -> throwIfConnected(state, action = value)
    }
    /**
     * Shows an error about the captured gratuity. mutate displays the message. The DISPLAY_TEXT
     * reply leads to GratuityErrorMessageShown, from which RequestGratuity can ask again. If a
     * cancel was recorded meanwhile, it leads to a decline instead.
     */
    private fun reduce(state: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        state is DatecsReader.State.GratuityProvided && state.transaction.id == message.id -> DatecsReader.State.ShowingGratuityErrorMessage(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.requestType,
            message.error,
            message.message
        )
        else -> throwIfConnected(state, action = message)
    }
    /**
     * An installment failure is accepted only right after the gratuity value was set.
     */
    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id -> DatecsReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            null,
            installment.reason
        )
        else -> throwIfConnected(state, action = installment)
    }

    // endregion
    private fun reduce(state: ReaderState, installment: Action.WaitForInstallment): ReaderState {
        // The prompt starts with no pending failure, the last argument. mutate displays the
        // message. The DISPLAY_TEXT reply moves to WaitingForInstallment, unless CancelTransaction
        // recorded a reason meanwhile; in that case the transaction is declined.
        if (state is HasGratuityValue && state.transaction.id == installment.id) {
            return ShowingWaitingForInstallmentMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                installment.options,
                installment.message,
                null
            )
        }

        return throwIfConnected(state, installment)
    }
    private fun reduce(state: ReaderState, installment: Action.SelectInstallment): ReaderState {
        // Keeps the chosen option; SetFinalAmount then leads on to descriptor fetching.
        if (state is WaitingForInstallment && state.transaction.id == installment.id) {
            return InstallmentSelected(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                installment.option
            )
        }

        return throwIfConnected(state, installment)
    }
    /**
     * The final amount is set straight after the gratuity value when no installment was offered,
     * or after an installment was chosen. In both cases the action's transaction replaces the
     * stored one.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState {
        if (state is HasGratuityValue && state.transaction.id == amount.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                amount.transaction
            )
        }

        if (state is InstallmentSelected && state.transaction.id == amount.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                amount.transaction
            )
        }

        return throwIfConnected(state, amount)
    }
    /**
     * Once descriptors are known, the init command is built now with a new sequence number but not
     * yet sent. TransactionFetchingCardState makes mutate query card status first, and that reply
     * moves the reader to TransactionInitializing, which sends this stored command. For example,
     * if the init command takes 10, GET_CARD_STATUS goes out as 11 and the init command still
     * carries 10.
     */
    private fun reduce(state: ReaderState, transaction: Action.InitTransaction): ReaderState {
        return if (state is HasDescriptors) {
            TransactionFetchingCardState(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
        } else {
            throwIfConnected(state, transaction)
        }
    }
    /**
     * After the reader asked for online authorization, the initializer's request moves to
     * TransactionAuthRequired. That state holds the transaction config and the raw reader data.
     */
    private fun reduce(state: ReaderState, auth: Action.RequestAuth): ReaderState {
        if (state is TransactionConfirmedByReader && state.transaction.id == auth.id) {
            return TransactionAuthRequired(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                auth.config,
                auth.response
            )
        }

        return throwIfConnected(state, auth)
    }
    /**
     * When the reader ended the transaction itself, the initializer asks for validation instead of
     * authorization.
     */
    private fun reduce(state: ReaderState, validation: Action.RequestValidation): ReaderState {
        if (state is TransactionCanceledByReader && state.transaction.id == validation.id) {
            return TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                validation.config,
                validation.response
            )
        }

        return throwIfConnected(state, validation)
    }
    /**
     * Only a sleeping reader wakes up, and its cn value is carried into WakingUp. Elsewhere WakeUp
     * is ignored.
     */
    private fun reduce(state: ReaderState, up: Action.WakeUp) = if (state is Sleeping) {
        WakingUp(state.cnValue)
    } else {
        state
    }
    /**
     * The wake-up chain is accepted only while WakingUp. AwaitingAwake makes mutate send it
     * through Command.WakeUp, and the transport's ConnectedToRx report then moves the reader to
     * Unauthorized.
     */
    private fun reduce(state: ReaderState, chain: Action.SendWakeupChain) =
        if (state is WakingUp) {
            AwaitingAwake(chain.data)
        } else {
            throwIfConnected(state, chain)
        }
    /**
     * An init failure declines the transaction, either before the init command was sent or after
     * the reader answered it with a non-zero status. No transaction id is compared.
     */
    private fun reduce(state: ReaderState, failed: Action.InitTransactionFailed): ReaderState {
        if (state is HasDescriptors) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
        }

        if (state is TransactionInitializationFailed) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
        }

        return throwIfConnected(state, failed)
    }
    /**
     * If the reader ended the transaction while authorization was pending, the batch is skipped.
     * Validation then starts with the stored completion event as its only data. Otherwise the
     * authorization batch starts with no results and no buffered events. A different id, or any
     * other state, is left unchanged.
     */
    private fun reduce(state: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState {
        if (state is TransactionAuthCanceled && state.transaction.id == batch.id) {
            return TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                batch.transactionConfig,
                listOf(state.event.rawData())
            )
        }

        if (state is TransactionAuthRequired && state.transaction.id == batch.id) {
            return TransactionAuthBatch(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList()
            )
        }

        return state
    }
    /**
     * Each batch command waits in TransactionAuthBatchWaiting, where mutate sends it with a new
     * sequence number. Results and buffered events carry over. The action's id is not compared
     * here.
     */
    private fun reduce(
        state: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ): ReaderState {
        if (state is TransactionAuthBatch) {
            return TransactionAuthBatchWaiting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.commands,
                state.results,
                state.events,
                command.command
            )
        }

        if (state is TransactionAuthBatchStandby) {
            return TransactionAuthBatchWaiting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.commands,
                state.results,
                state.events,
                command.command
            )
        }

        return throwIfConnected(state, command)
    }
    /**
     * Applies only to the matching transaction in an authorizer state. If the reader already
     * stopped the transaction, or ended it while authorization was pending, the transaction is
     * declined at once. Otherwise TransactionCanceling makes mutate send CANCEL_TX; the failure
     * message will be shown, and there is no completion event yet. Other ids and states are left
     * unchanged.
     */
    private fun reduce(state: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState {
        if (state is TransactionAuthorizerState && state.transaction.id == failed.id) {
            return if ((state is TransactionAuthRequired && state.isTxStopped)
                || state is TransactionAuthCanceled
            ) {
                TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    failed.reason
                )
            } else {
                TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    failed.reason,
                    true,
                    null
                )
            }
        }

        return state
    }
    /**
     * Ending the batch moves to TransactionAuthBatchDone, and mutate reposts every event buffered
     * during the batch. Each is then reduced against the new state; for example, a PIN-entry start
     * leads to OnlinePinEntrance. A repeated done while in OnlinePinEntrance or
     * TransactionAuthBatchDone keeps the state. A done while still waiting on a command throws
     * when connected.
     */
    private fun reduce(
        state: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState {
        return when (state) {
            is TransactionAuthBatch -> TransactionAuthBatchDone(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig
            )

            is TransactionAuthBatchStandby -> TransactionAuthBatchDone(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig
            )

            is OnlinePinEntrance -> state

            is TransactionAuthBatchDone -> state

            else -> throwIfConnected(state, done)
        }
    }
    /**
     * Stores the approval payload returned by validation. Other ids or states are left unchanged.
     */
    private fun reduce(state: ReaderState, validated: Action.SetTransactionValidated): ReaderState {
        if (state is TransactionValidating && state.transaction.id == validated.id) {
            return TransactionValidated(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                validated.payload
            )
        }

        return state
    }
    /**
     * Validation may ask for a restart. The reader then goes back to HasFinalAmount with the
     * action's transaction, so descriptor fetching runs again.
     */
    private fun reduce(
        state: ReaderState,
        restart: Action.TransactionValidationRestart
    ): ReaderState {
        if (state is TransactionValidating && state.transaction.id == restart.transaction.id) {
            return HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                restart.transaction,
            )
        }

        return state
    }
    /**
     * Signature collection starts from a validated transaction, and mutate displays the message on
     * the reader. The transaction id is not checked here.
     */
    private fun reduce(
        state: ReaderState,
        signature: Action.TransactionRequireSignature
    ): ReaderState {
        if (state is TransactionValidated) {
            return SignatureCollecting(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message
            )
        }

        return throwIfConnected(state, signature)
    }
    /**
     * Keeps the signature together with the merchant info and the payload until the collector
     * reports the upload.
     */
    private fun reduce(
        state: ReaderState,
        collected: Action.TransactionSignatureCollected
    ): ReaderState {
        if (state is SignatureCollecting && state.transaction.id == collected.id) {
            return SignatureCollected(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.merchantInfo,
                state.payload,
                collected.signature
            )
        }

        return state
    }
    /**
     * Records the uploaded card payment UUID. TransactionApproved then moves on from
     * SignatureUploaded.
     */
    private fun reduce(
        state: ReaderState,
        uploaded: Action.TransactionSignatureUploaded
    ): ReaderState {
        if (state is SignatureCollected && state.transaction.id == uploaded.id) {
            return SignatureUploaded(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.merchantInfo,
                state.payload,
                uploaded.cardPaymentUUID
            )
        }

        return state
    }
    /**
     * Any signature-collector state of the matching transaction is declined with the collector's
     * reason, keeping the transaction config.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.TransactionSignatureFailed
    ): ReaderState {
        if (state is TransactionSignatureCollectorState && state.transaction.id == failed.id) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }

        return state
    }
    /**
     * A validation failure declines the transaction, keeping the transaction config.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.SetValidationFailed
    ): ReaderState {
        if (state is TransactionValidating && state.transaction.id == failed.id) {
            return TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                failed.reason
            )
        }

        return state
    }
    /**
     * After approval the card status is queried. WaitingCardStatus makes mutate send
     * GET_CARD_STATUS, and onCardStatus stores in CardPresentStatus whether a card is still
     * inserted.
     */
    private fun reduce(state: ReaderState, status: Action.GetCardStatus) = if (state is TransactionReaderStates.Approved && state.transaction.id == status.transactionId) {
        WaitingCardStatus(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload
        )
    } else {
        state
    }
    /**
     * Any RemoveCardState.CardStatus state of this transaction shows the remove-card prompt.
     * mutate sends the manager's command itself, converted with a new sequence number.
     */
    private fun reduce(state: ReaderState, message: Action.ShowRemoveCardMessage) = if (state is RemoveCardState.CardStatus && state.transaction.id == message.command.transactionId) {
        ShowingRemoveCardMessage(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload,
            message.command
        )
    } else {
        state
    }
    /**
     * Removal is accepted after the card-status query, straight after approval, or after the
     * prompt was shown. In each case CardIsRemoved keeps the approval payload and the config.
     */
    private fun reduce(state: ReaderState, card: Action.RemoveCard): ReaderState {
        return when {
            state is CardPresentStatus && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
            )

            state is TransactionReaderStates.Approved && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            )

            state is RemoveCardMessageShown && state.transaction.id == card.transactionId -> CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            )

            else -> state
        }
    }
    /**
     * Displays the approval text once the card is out. mutate sends DISPLAY_TEXT, and the reply
     * moves to ShowingApprovedMessage.
     */
    private fun reduce(state: ReaderState, message: Action.ShowApprovedMessage): ReaderState {
        if (state is CardIsRemoved && state.transaction.id == message.transactionId) {
            return DisplayApprovedMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
                message.message
            )
        }

        return state
    }
    /**
     * The approved message counts as shown either after it was displayed, or directly from
     * CardIsRemoved, which skips the display step.
     */
    private fun reduce(
        state: ReaderState,
        shown: Action.SetApprovedMessageShown
    ): ReaderState {
        if (state is ShowingApprovedMessage && state.transaction.id == shown.transactionId) {
            return ApprovedMessageShown(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
            )
        }

        return when (state) {
            is CardIsRemoved -> if (state.transaction.id == shown.transactionId) {
                ApprovedMessageShown(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.payload
                )
            } else {
                state
            }
            else -> state
        }
    }
    /**
     * A declined transaction ends through a cancel message. With showFailureMessage set, mutate
     * displays the text and the DISPLAY_TEXT reply leads to PaymentCanceledMessageShown. Without
     * it the reader goes there directly and nothing is displayed.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowPaymentCanceledMessage
    ): ReaderState {
        if (state is TransactionDeclined && state.transaction.id == message.transactionId) {
            return if (state.showFailureMessage) {
                ShowingPaymentCanceledMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.reason,
                    message.message
                )
            } else {
                PaymentCanceledMessageShown(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.reason
                )
            }
        }

        return state
    }
    /**
     * Displays the thank-you text after the approved message. The reply moves to
     * ThankYouMessageShown, from which CompleteTransaction finishes.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowThankYouMessage
    ): ReaderState {
        if (state is ApprovedMessageShown && state.transaction.id == message.transactionId) {
            return ShowingThankYouMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload,
                message.message
            )
        }

        return state
    }
    /**
     * Approval is accepted from a validated transaction that needed no signature, or after the
     * signature upload. The action's payload replaces any earlier one, and the id is not compared.
     */
    private fun reduce(
        state: ReaderState,
        approved: Action.TransactionApproved
    ): ReaderState {
        if (state is TransactionValidated) {
            return TransactionApproved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                approved.payload
            )
        }

        if (state is SignatureUploaded) {
            return TransactionApproved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                approved.payload
            )
        }

        return throwIfConnected(state, approved)
    }
    /**
     * What a cancel does depends on whether a reader exchange is pending. States with nothing
     * pending decline at once. States waiting on a display reply, card status or the init reply
     * record the reason and act on it when the reply arrives. Gratuity, descriptor, transaction
     * and PIN exchanges move to canceling states that stop the reader or wait for its reply. Other
     * states and ids stay unchanged.
     */
    private fun reduce(state: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        if (state !is TransactionReaderStates) {
            return state
        }
        // A cancellation only applies to the transaction currently held by the reader
        if (state.transaction.id != transaction.transactionId) {
            return state
        }
        return when (state) {
            is DatecsReader.State.TransactionStarted -> {
                // Nothing is pending on the reader yet, so the decline is immediate. The last
                // argument, true, sets showFailureMessage.
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // The prompt text is still on its way. The reason is kept, and onDisplayText
                // declines once the DISPLAY_TEXT reply arrives.
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.options,
                    state.message,
                    transaction.reason
                )
            }
            is DatecsReader.State.WaitingForInstallment -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason
                )
            }
            is DatecsReader.State.FetchDescriptorsBatch -> {
                // A descriptor command may be outstanding. The reason is kept until its matching
                // reply, or the fetcher's SetHasDescriptors, declines the transaction.
                DatecsReader.State.FetchDescriptorsCanceled(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason
                )
            }
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // mutate sends COMMAND_CANCEL_GRATUITY, and the CAPTURE_GRATUITY reply that
                // follows declines the transaction with this reason.
                DatecsReader.State.CancelingGratuityRequest(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.requestType,
                    transaction.reason
                )
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // Keeps the error and adds the reason as the last argument, read later as failure.
                // The display reply then declines the transaction instead of reaching
                // GratuityErrorMessageShown.
                DatecsReader.State.ShowingGratuityErrorMessage(
                    state.info, state.stats, state.configuration, state.transaction,
                    state.requestType, state.error, state.message, transaction.reason
                )
            }
            is DatecsReader.State.GratuityErrorMessageShown -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    transaction.reason,
                    true
                )
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // GET_CARD_STATUS is outstanding. The reason becomes scheduledFailure, which
                // onCardStatus carries into TransactionInitializing and onInitTransaction later
                // turns into TransactionCanceling.
                DatecsReader.State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.command,
                    transaction.reason
                )
            }
            is DatecsReader.State.TransactionInitializing -> {
                // The init command is outstanding. onInitTransaction sees the scheduled failure on
                // a successful reply and cancels on the reader.
                DatecsReader.State.TransactionInitializing(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    state.context,
                    state.command,
                    transaction.reason
                )
            }
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason,
                    false
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionCanceling(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    transaction.reason,
                    false
                )
            is DatecsReader.State.PinEntrance -> {
                // mutate sends CANCEL_TX. Digit updates still arrive in the canceled-by-app state,
                // and the CANCEL_TX reply returns the reader to PinEntrance with the digits kept.
                DatecsReader.State.PinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration, state.transaction,
                    state.digits,
                    state.descriptors,
                    state.context
                )
            }
            is DatecsReader.State.OnlinePinEntrance -> {
                // Online PIN entry works the same way: CANCEL_TX is sent, and the reply returns
                // the reader to OnlinePinEntrance with the digits and the config kept.
                DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.digits,
                    state.transactionConfig
                )
            }
            is DatecsReader.State.SignatureCollecting -> {
                // Cuts signature collection short. SignatureCanceled keeps the config, the
                // merchant info and the payload.
                DatecsReader.State.SignatureCanceled(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.merchantInfo,
                    state.payload
                )
            }
            else -> state
        }
    }
    /**
     * Ready is reached through SwitchingToReady. There mutate displays the idle message when the
     * state is entered, and the DISPLAY_TEXT reply yields Ready. A repeat while either switch is
     * pending is ignored. Ready itself is not a valid source and throws when connected.
     */
    private fun reduce(state: ReaderState, ready: Action.SetReady): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
            }
            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
            }
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, ready)
        }
    }
    /**
     * Follows the same pattern as SetReady, but from Configured or Ready. WaitingForAmount itself
     * is not a valid source and throws when connected.
     */
    private fun reduce(state: ReaderState, amount: Action.SetWaitingForAmount): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.message
                )
            }
            is DatecsReader.State.Ready -> {
                DatecsReader.State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.message
                )
            }
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> state
            else -> throwIfConnected(state, amount)
        }
    }
    /**
     * After a completed transaction the reader refreshes its battery and card presence through
     * FetchingBatteryStats, reusing the existing stats, and ends in Configured.
     */
    private fun reduce(state: ReaderState, transaction: Action.StopTransaction): ReaderState {
        return when {
            state is DatecsReader.State.TransactionCompleted -> {
                DatecsReader.State.FetchingBatteryStats(state.info, state.configuration, state.stats)
            }
            else -> throwIfConnected(state, transaction)
        }
    }
    /**
     * Completion is accepted only after the thank-you or cancel message was shown for the same id.
     * Disconnecting, disconnected and sleeping readers ignore it.
     */
    private fun reduce(state: ReaderState, transaction: Action.CompleteTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.ThankYouMessageShown -> {
                if (state.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
                } else {
                    state
                }
            }
            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (state.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
                } else {
                    state
                }
            }
            is DatecsReader.State.Disconnecting, is DatecsReader.State.Disconnected, is DatecsReader.State.Sleeping -> state
            else -> throwIfConnected(state, transaction)
        }
    }
    /**
     * Updates start only from Configured. mutate displays the message, and the reply moves to
     * UpdateStarted.
     */
    private fun reduce(state: ReaderState, updating: Action.SetUpdating): ReaderState {
        return when (state) {
            is DatecsReader.State.Configured -> {
                DatecsReader.State.SwitchingToUpdating(state.info, state.stats, state.configuration, updating.message)
            }
            else -> throwIfConnected(state, updating)
        }
    }
    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        // Update actions that reach a reader outside ReaderState.Updating return the state
        // unchanged instead of throwing.
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted -> {
                // The status goes from Preparing to InProgress with the given commands and context
                // and an empty result list. onUpdateBatchResponse appends each matching reply to
                // that list, and throws if the status is not InProgress at that point.
                val newState = if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    // No command has been completed yet when the update leaves the preparing phase
                    val status = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)
                    DatecsReader.State.UpdateStarted(
                        state.info,
                        state.stats.copy(updateStatus = status),
                        state.configuration
                    )
                } else {
                    state
                }
                newState
            }
            else -> throwIfConnected(state, progress)
        }
    }
    /**
     * Only UpdateStarted turns into UpdateFailed; other update states keep their state.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted ->
                DatecsReader.State.UpdateFailed(state.info, state.stats, state.configuration, failed.error)
            is UpdateReaderStates -> state
            else -> throwIfConnected(state, failed)
        }
    }
    /**
     * While still Preparing, a restart rebuilds UpdateStarted from the same values. From
     * UpdateFailed it resumes at UpdateStarted with the stats kept. Elsewhere nothing changes.
     */
    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return when (state) {
            is DatecsReader.State.UpdateStarted -> {
                if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                    DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
                } else {
                    state
                }
            }
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            else -> state
        }
    }
    /**
     * Moves UpdateStarted to UpdateBatch, the state from which update commands run one at a time.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, batch)
        }
    }
    /**
     * Each update command runs from UpdateBatch, and mutate sends it with a new sequence number.
     * The matching reply returns the reader to UpdateBatch, or to TransactionStarted if a
     * transaction arrived in the meantime.
     */
    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.UpdateBatching(state.info, state.stats, state.configuration, command.command)
            else -> throwIfConnected(state, command)
        }
    }
    /**
     * UpdateBatch moves to UpdateRebooting, and mutate sends the reboot command, if there is one,
     * when the state is first entered.
     */
    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.UpdateRebooting(state.info, state.stats, state.configuration, rebooting.command)
            else -> throwIfConnected(state, rebooting)
        }
    }
    /**
     * After the reboot, UpdateApplying reconnects. mutate allows Connect from UpdateApplying, and
     * the Connected report leads back to Unauthorized.
     */
    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        if (state !is ReaderState.Updating) {
            return state
        }
        return when (state) {
            is DatecsReader.State.UpdateApplying ->
                DatecsReader.State.UpdateReconnecting(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, reconnect)
        }
    }
    /**
     * A reboot that took too long ends in Disconnecting. In other states the timeout is ignored.
     */
    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> state
        }
    }
    /**
     * After the app handled a message from the reader, the transaction continues as
     * TransactionInitialized with the updated transaction info.
     */
    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionInitialized(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction,
                    state.descriptors,
                    state.context
                )
            else -> state
        }
    }
    /**
     * Answers the pairing start in Unauthorized, and the key check in VerifyKey. A valid pairing
     * reply has status zero, byte 0 kept as is, byte 1 a length n, and at least n more bytes. For
     * example, a 6-byte reply with length 3 yields bytes 2 to 4 and ignores byte 5, while length 5
     * fails because only 4 bytes follow.
     */
    private fun onStartPairing(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState is DatecsReader.State.Unauthorized) {
            if (croneCommand.status != 0 || croneCommand.size < 2) {
                DatecsReader.State.PairingFailed
            } else {
                // Byte 1 holds the length of the data that follows from byte 2 on
                val size =
                    croneCommand[1].toInt() and 0xFF
                // Masking with 0xFF reads the length as unsigned, 0 to 255. A length larger than
                // the bytes present fails pairing instead of reading past the end.
                if (size > croneCommand.size - 2) {
                    DatecsReader.State.PairingFailed
                } else {
                    val bytes = ByteArray(size)
                    // Copies exactly size bytes starting at offset 2; any trailing bytes are
                    // ignored.
                    croneCommand.asSequence().drop(2).take(size).forEachIndexed { index, byte -> bytes[index] = byte }
                    DatecsReader.State.PairingStarted(croneCommand[0], bytes)
                }
            }
        } else if (readerState is DatecsReader.State.VerifyKey) {
            // A non-zero status on the key check moves to InvalidKey. Otherwise the reader moves
            // to Unknown, where mutate enables encryption with that key.
            if (croneCommand.status != 0) {
                DatecsReader.State.InvalidKey
            } else {
                DatecsReader.State.Unknown
            }
        } else {
            readerState
        }
    }
    /**
     * The confirmation value is the whole payload, copied byte for byte. A non-zero status fails
     * pairing, and replies in other states are ignored.
     */
    private fun onConfirmShared(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.PairingStarted) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                val bytes = ByteArray(croneCommand.size)
                croneCommand.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.ConfirmShared(bytes)
            }
        }
    }
    /**
     * The nonce is handled the same way and moves pairing on to NonceShared.
     */
    private fun onNonceShared(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.ConfirmShared) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                val bytes = ByteArray(croneCommand.size)
                croneCommand.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                DatecsReader.State.NonceShared(bytes)
            }
        }
    }
    /**
     * A zero status means the reader is now showing the check value. COMPLETE_PAIRING later
     * reports whether it was confirmed, timed out or rejected.
     */
    private fun onDisplayCheckValue(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.NonceShared) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                DatecsReader.State.DisplayingCheckValue
            }
        }
    }
    /**
     * Maps the reader's verdict on the displayed check value. Any status other than the three
     * known ones fails pairing.
     */
    private fun onCompletePairing(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.DisplayingCheckValue) {
            readerState
        } else {
            when (croneCommand.status) {
                STATUS_OK -> DatecsReader.State.CheckValueConfirmed
                STATUS_CHECK_VALUE_TIMOUT -> DatecsReader.State.CheckValueTimeout
                STATUS_CHECK_VALUE_REJECTED -> DatecsReader.State.CheckValueRejected
                else -> DatecsReader.State.PairingFailed
            }
        }
    }
    /**
     * A zero-status bonding reply finishes pairing. SetEncryption in PairingFinished then enables
     * encryption directly.
     */
    private fun onFinalizeBonding(readerState: ReaderState, croneCommand: CroneCommand): ReaderState {
        return if (readerState !is DatecsReader.State.CheckValueConfirmed) {
            readerState
        } else {
            if (croneCommand.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                DatecsReader.State.PairingFinished
            }
        }
    }
    // Sends the transport the commands that the change from state to newState calls for
    internal fun mutate(state: ReaderState, newState: ReaderState) {
        // Only the first matching branch runs. Most send branches check that the old state was of
        // a different type. Because of that, updating fields of the same state, such as PIN digits
        // or card presence, sends nothing again. Branches without that check send every time their
        // state is set. States with no branch cause no transport traffic.
        when {
            // Compared by equality with the AttachedToTransport object. Registering
            // transportObserver on loop starts the flow of transport events into action().
            newState == DatecsReader.State.AttachedToTransport -> {
                if (state is ReaderState.Connecting) {
                    // Coming from a connecting state is rejected before the observer is added.
                    throw AssertionError("The state transition is not allowed")
                }
                transport.state.addObserver(transportObserver, loop)
            }
            // Connecting and UpdateReconnecting both open the link, and only from DeepSleep,
            // AttachedToTransport or UpdateApplying. Any other source throws before
            // Command.Connect is sent.
            newState is DatecsReader.State.UpdateReconnecting || newState is DatecsReader.State.Connecting -> {
                if (state !is DatecsReader.State.DeepSleep && state !is DatecsReader.State.AttachedToTransport && state !is DatecsReader.State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.command(Command.Connect(name, peripheral))
            }
            // Encryption is enabled here only after a successful key check. The pairing path
            // already enabled it in the SetEncryption reducer.
            newState is DatecsReader.State.Unknown -> {
                if (state is DatecsReader.State.VerifyKey) {
                    transport.command(Command.Encrypt(state.encryption))
                }
            }
            newState is DatecsReader.State.VerifyKey -> {
                // Sends the kcv of the proposed encryption under a new sequence number. The reply
                // is handled by the VerifyKey branch of onStartPairing.
                transport.command(Command.Send(toCroneCommand(DatecsReaderCommand.VerifyKey(newState.encryption.kcv), sequence.nextValue())))
            }
            // Shows the configuration start message. onDisplayText's ConfigurationStarting branch
            // waits for this reply.
            newState is DatecsReader.State.ConfigurationStarting -> {
                val payload = buildDisplayTextPayload(newState.message)
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(payload)
                        .build()))
            }
            newState is DatecsReader.State.ConfigurationFailing -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(newState.message))
                        .build()))
            }
            // Sends the chain given by SendWakeupChain through the transport's WakeUp command, not
            // as a reader command.
            newState is DatecsReader.State.AwaitingAwake -> {
                transport.command(Command.WakeUp(newState.wakeUpChain))
            }
            // GetInfo is sent directly rather than through a Request, whose guard would drop it
            // outside Unknown. onDeviceInfo reads the battery state from the reply.
            newState is DatecsReader.State.FetchingBatteryStats -> {
                transport.command(Command.Send(toCroneCommand(ManagerReaderCommand.GetInfo, sequence.nextValue())))
            }
            // The card-status reply completes the refresh and leads to Configured.
            newState is DatecsReader.State.FetchingCardPresenceStats -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_GET_CARD_STATUS)
                        .build()))
            }
            // The display is sent only when the previous state was not SwitchingToReady, so a
            // repeated SetReady does not show the text twice.
            newState is DatecsReader.State.SwitchingToReady -> {
                if (state !is DatecsReader.State.SwitchingToReady) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()))
                }
            }
            newState is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (state !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()))
                }
            }
            // Queries card presence before the init command is sent. onCardStatus then moves to
            // TransactionInitializing.
            newState is DatecsReader.State.TransactionFetchingCardState -> {
                if (state !is DatecsReader.State.TransactionFetchingCardState) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_GET_CARD_STATUS)
                            .build()))
                }
            }
            // Sends the gratuity command built in the RequestGratuity reducer, with its sequence
            // number from that time, passing false as the second Send argument.
            newState is DatecsReader.State.WaitingForGratuity -> {
                if (state !is DatecsReader.State.WaitingForGratuity) {
                    transport.command(Command.Send(newState.command, false))
                }
            }
            // Asks the reader to drop the pending gratuity prompt. The CAPTURE_GRATUITY reply ends
            // in TransactionDeclined.
            newState is DatecsReader.State.CancelingGratuityRequest -> {
                if (state !is DatecsReader.State.CancelingGratuityRequest) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_CANCEL_GRATUITY)
                            .build()))
                }
            }
            newState is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (state !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()))
                }
            }
            newState is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (state !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()))
                }
            }
            // Sends the stored init command. Cancels made during this exchange are recorded as
            // scheduledFailure and handled by onInitTransaction.
            newState is DatecsReader.State.TransactionInitializing -> {
                if (state !is DatecsReader.State.TransactionInitializing) {
                    transport.command(Command.Send(newState.command))
                }
            }
            // Each new waiting state sends its authorization command. Reply matching in
            // onOnlineAuthResponse relies on the sequence assigned here.
            newState is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (state !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    transport.command(Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
                }
            }
            // Either app-side PIN cancel sends CANCEL_TX once. Digit updates in the canceled
            // states send nothing.
            newState is DatecsReader.State.PinEntranceCanceledByApp || newState is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                if (state !is DatecsReader.State.PinEntranceCanceledByApp && state !is DatecsReader.State.OnlinePinEntranceCanceledByApp) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_CANCEL_TX)
                            .build()
                    ))
                }
            }
            // Shows the signature prompt every time SignatureCollecting is set, since this branch
            // has no entry check.
            newState is DatecsReader.State.SignatureCollecting -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(newState.message))
                        .build()))
            }
            newState is DatecsReader.State.WaitingCardStatus -> {
                if (state !is DatecsReader.State.WaitingCardStatus) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_GET_CARD_STATUS)
                            .build()))
                }
            }
            // Sends the remove-card command carried by the action as a reader command, with a new
            // sequence number.
            newState is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (state !is DatecsReader.State.ShowingRemoveCardMessage) {
                    transport.command(Command.Send(toCroneCommand(newState.command as ReaderCommand, sequence.nextValue())))
                }
            }
            // DisplayApprovedMessage and the two message branches below have no entry check, so
            // every time one of those states is set the text is sent.
            newState is DatecsReader.State.DisplayApprovedMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(newState.message))
                        .build()))
            }
            newState is DatecsReader.State.ShowingThankYouMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(newState.message))
                        .build()))
            }
            newState is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(newState.message))
                        .build()))
            }
            // Events that arrived during the authorization batch are reposted on loop, in the
            // order stored, each as a Response with no request. After this transition they are
            // dispatched by command code. Entering TransactionAuthBatchDone from any other state
            // replays nothing.
            newState is DatecsReader.State.TransactionAuthBatchDone -> {
                when {
                    state is DatecsReader.State.TransactionAuthBatch -> {
                        for (it in state.events) {
                            post(Action.Response(null, it))
                        }
                    }
                    state is DatecsReader.State.TransactionAuthBatchStandby -> {
                        for (it in state.events) {
                            post(Action.Response(null, it))
                        }
                    }
                }
            }
            // CANCEL_TX is sent when canceling starts. A TRANSACTION_COMPLETED that arrives before
            // its reply is stored in completeEvent, not dropped.
            newState is DatecsReader.State.TransactionCanceling -> {
                if (state !is DatecsReader.State.TransactionCanceling) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_CANCEL_TX)
                            .build()
                    ))
                }
            }
            // The stored completion event, if any, is reposted. onTransactionCompleted then sees
            // it in TransactionCanceled and declines the transaction.
            newState is DatecsReader.State.TransactionCanceled -> {
                when {
                    state is DatecsReader.State.TransactionCanceling -> {
                        state.completeEvent?.let {
                            post(Action.Response(null, it))
                        }
                    }
                }
            }
            // Shows the update message before UpdateStarted.
            newState is DatecsReader.State.SwitchingToUpdating -> {
                if (state !is DatecsReader.State.SwitchingToUpdating) {
                    transport.command(Command.Send(CommandBuilder(sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()))
                }
            }
            // Sends each update command once, on entry. onUpdateBatchResponse matches its reply by
            // the sequence assigned here.
            newState is DatecsReader.State.UpdateBatching -> {
                if (state !is DatecsReader.State.UpdateBatching) {
                    transport.command(Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
                }
            }
            // The reboot command in the state is optional; nothing is sent when it is null.
            newState is DatecsReader.State.UpdateRebooting -> {
                if (state !is DatecsReader.State.UpdateRebooting) {
                    newState.command?.let { transport.command(Command.Send(it.toCroneCommand(sequence.nextValue()))) }
                }
            }
            // Every transition into Disconnecting asks the transport to disconnect.
            newState is ReaderState.Disconnecting -> {
                transport.command(Command.Disconnect.INSTANCE)
            }
            // Stops transport events from reaching this reader. A later Connect registers the
            // observer again through AttachedToTransport.
            newState is ReaderState.Disconnected -> {
                transport.state.removeObserver(transportObserver)
            }
        }
    }
    /**
     * Accepts a device-info reply only with zero status and with serial, capabilities and software
     * all present. In Unknown it builds CardReaderInfo for ReaderModel.DatecsV2 from the reply
     * plus this reader's name and color, with the third capability flag fixed to true, and moves
     * to NotConfigured. In FetchingBatteryStats it stores the battery state and moves to the
     * card-status query. Other states are unchanged.
     */
    private fun onDeviceInfo(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            val info = command.toDeviceInfo()

            if (info.serial != null && info.capabilities != null && info.software != null) {
                return when (state) {
                    is DatecsReader.State.Unknown -> {
                        val capabilities = ReaderCapabilities(
                                info.capabilities.hasMagstripe,
                                info.capabilities.hasContactless,
                                true,
                                info.capabilities.isIntegratedReader)

                        val readerInfo = CardReaderInfo(ReaderModel.DatecsV2, name, color, info.serial, capabilities, info.software)

                        DatecsReader.State.NotConfigured(readerInfo)
                    }
                    is DatecsReader.State.FetchingBatteryStats -> {
                        DatecsReader.State.FetchingCardPresenceStats(state.info, state.configuration, state.stats.copy(batteryState = info.batteryState))
                    }
                    else -> state
                }
            }
        }

        // Reached on a non-zero status, or when serial, capabilities or software is missing, from
        // whatever state the reader was in.
        return DatecsReader.State.Invalid
    }
    /**
     * Charging events update stats only while idle in Ready or WaitingForAmount. In every other
     * state they are dropped.
     */
    private fun onChargeStateChanged(state: ReaderState, isCharging: Boolean): ReaderState {
        return when (state) {
            is DatecsReader.State.Ready -> {
                DatecsReader.State.Ready(state.info, state.stats.copy(charging = isCharging), state.configuration)
            }
            is DatecsReader.State.WaitingForAmount -> {
                DatecsReader.State.WaitingForAmount(state.info, state.stats.copy(charging = isCharging), state.configuration)
            }
            else -> state
        }
    }
    /**
     * Any DISPLAY_TEXT reply with a non-zero status drops the connection. A successful reply
     * advances whichever display state was waiting for it. States that display without waiting,
     * such as SignatureCollecting, and states that display nothing are unchanged.
     */
    private fun onDisplayText(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        return when (state) {
            is DatecsReader.State.ConfigurationStarting -> {
                DatecsReader.State.ConfigurationStarted(state.info, state.configurationContext)
            }
            is DatecsReader.State.ConfigurationFailing -> {
                DatecsReader.State.ConfigurationFailed(state.info, state.error)
            }
            is DatecsReader.State.SwitchingToReady -> {
                DatecsReader.State.Ready(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                DatecsReader.State.WaitingForAmount(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                DatecsReader.State.PaymentCanceledMessageShown(state.info, state.stats, state.configuration, state.transaction, state.reason)
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                DatecsReader.State.ShowingApprovedMessage(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                DatecsReader.State.ThankYouMessageShown(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // A cancel recorded while the text was on its way declines now. Otherwise the
                // error stays on the reader and a new RequestGratuity may follow.
                if (state.failure != null) {
                    DatecsReader.State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, state.failure)
                } else {
                    DatecsReader.State.GratuityErrorMessageShown(state.info, state.stats, state.configuration, state.transaction, state.requestType, state.error)
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (state.failure == null) {
                    DatecsReader.State.WaitingForInstallment(state.info, state.stats, state.configuration, state.transaction, state.options)
                } else {
                    DatecsReader.State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, state.failure)
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                DatecsReader.State.RemoveCardMessageShown(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.payload)
            }
            else -> state
        }
    }
    /**
     * The init reply is valid only in TransactionInitializing and throws otherwise, even when
     * disconnected. A non-zero status leads to TransactionInitializationFailed. A cancel scheduled
     * during the exchange turns success into TransactionCanceling, which sends CANCEL_TX without a
     * failure message. Otherwise the transaction is running on the reader.
     */
    private fun onInitTransaction(state: ReaderState, command: CroneCommand): ReaderState {
        if (state !is DatecsReader.State.TransactionInitializing) {
            throw UnexpectedCommandError(state, command)
        }

        if (command.status != 0) {
            return DatecsReader.State.TransactionInitializationFailed(state.info, state.stats, state.configuration, state.transaction)
        }

        if (state.scheduledFailure != null) {
            return DatecsReader.State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, state.scheduledFailure, false)
        }

        return DatecsReader.State.TransactionInitialized(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context)
    }
    /**
     * The CANCEL_TX reply returns app-canceled PIN entry to its PIN state with the digits kept,
     * and turns TransactionCanceling into TransactionCanceled. In any other state it throws.
     */
    private fun onTransactionCanceled(state: ReaderState, command: CroneCommand): ReaderState {
        return when (state) {
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            }
            is DatecsReader.State.TransactionCanceling -> {
                DatecsReader.State.TransactionCanceled(state.info, state.stats, state.configuration, state.transaction, state.reason, state.showFailureMessage)
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    }
    /**
     * A PIN prompt on the reader starts entry with digits at 0. Offline PIN starts from the
     * running transaction, online PIN after the authorization batch. A repeated start resets the
     * digits to 0.
     */
    private fun onPinEntranceStarted(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        return when (state) {
            is DatecsReader.State.TransactionInitialized -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionAuthBatchDone -> {
                DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.transactionConfig)
            }
            is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, 0, state.descriptors, state.context)
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    }
    /**
     * Expects status zero and exactly one payload byte, which is stored as digits through a signed
     * Byte to Int conversion. Digits update in both the normal and the app-canceled PIN states.
     * Any other reply shape drops the connection, and a well-formed reply in other states throws.
     */
    private fun onPinDigitEntered(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status == 0 && command.size == 1) {

            val digit = command.get(0)

            return when (state) {
                is DatecsReader.State.PinEntrance -> {
                    DatecsReader.State.PinEntrance(state.info, state.stats, state.configuration, state.transaction, digit.toInt(), state.descriptors, state.context)
                }
                is DatecsReader.State.PinEntranceCanceledByApp -> {
                    DatecsReader.State.PinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, digit.toInt(), state.descriptors, state.context)
                }
                is DatecsReader.State.OnlinePinEntrance -> {
                    DatecsReader.State.OnlinePinEntrance(state.info, state.stats, state.configuration, state.transaction, digit.toInt(), state.transactionConfig)
                }
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, digit.toInt(), state.transactionConfig)
                }
                else -> throw UnexpectedCommandError(state, command)
            }
        }

        return DatecsReader.State.Disconnecting
    }
    /**
     * A reader-side cancel of PIN entry moves to the CanceledByReader states with the digits kept.
     * After an app cancel, and in any other state, it changes nothing.
     */
    private fun onPinEntranceCanceled(state: ReaderState, command: CroneCommand): ReaderState {

        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }

        return when (state) {
            is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntranceCanceledByReader(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            }
            is DatecsReader.State.OnlinePinEntrance -> {
                DatecsReader.State.OnlinePinEntranceCanceledByReader(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            }
            // Already canceled by the app: the state stays as it is
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> state
            is DatecsReader.State.PinEntranceCanceledByApp -> state
            else -> state
        }

    }
    /**
     * Appends a reply only when it answers the outstanding request: the request must be known and
     * its sequence must equal the reply's. For example, with the batch command sent as 12, a reply
     * numbered 12 is appended. An unsolicited event numbered 9, or a replayed event with no
     * request, leaves the batch as it is.
     */
    private fun onConfigurationResponse(batch: DatecsReader.State.ConfigurationBatch, nextCommand: CroneCommand?, response: CroneCommand): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            DatecsReader.State.ConfigurationBatch(batch.info, batch.configurationContext, batch.commands, batch.results + response.rawData(), batch.context)
        } else {
            batch
        }
    }
    /**
     * Follows the same sequence rule as the configuration batch, appending matching replies to the
     * update-descriptor results.
     */
    private fun onFetchUpdateDescriptorsResponse(
            batch: DatecsReader.State.FetchUpdateDescriptorsBatch,
            nextCommand: CroneCommand?,
            response: CroneCommand
    ): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            DatecsReader.State.FetchUpdateDescriptorsBatch(batch.info, batch.configuration, batch.commands, batch.results + response.rawData(), batch.context)
        } else {
            batch
        }
    }
    /**
     * Appends the matching reply to the InProgress status kept in stats, and throws if the status
     * is anything else. The reader then returns to UpdateBatch for the next command, or to
     * TransactionStarted if StartTransaction was recorded during this command. The updated stats
     * are kept either way.
     */
    private fun onUpdateBatchResponse(batching: DatecsReader.State.UpdateBatching, nextCommand: CroneCommand?, response: CroneCommand): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            val nextStatus = when (val updateStatus = batching.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> DatecsSoftwareUpdater.Status.InProgress(updateStatus.results + response.rawData(), updateStatus.commands, updateStatus.context)
                else -> throw AssertionError("Not expected update status [$updateStatus] for current state [$batching]")
            }
            val nextStats = batching.stats.copy(updateStatus = nextStatus)

            // Non-null only when StartTransaction arrived while this update command was in flight.
            if (batching.transaction != null) {
                DatecsReader.State.TransactionStarted(batching.info, nextStats, batching.configuration, batching.transaction)
            } else {
                DatecsReader.State.UpdateBatch(batching.info, nextStats, batching.configuration)
            }
        } else {
            batching
        }
    }
    /**
     * On a matching reply, an active fetch appends the raw data, and a canceled fetch declines
     * with its stored reason. Unmatched replies change nothing.
     */
    private fun onFetchDescriptorsResponse(
            states: DatecsDescriptorsFetcherStates,
            nextCommand: CroneCommand?,
            response: CroneCommand
    ): ReaderState {
        return if (nextCommand != null && nextCommand.sequence == response.sequence) {
            when (states) {
                is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsBatch(states.info, states.stats, states.configuration, states.transaction, states.commands, states.results + response.rawData())
                is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(states.info, states.stats, states.configuration, states.transaction, null, states.reason)
                else -> states
            }
        } else {
            states
        }
    }
    /**
     * The reader's online-auth request confirms the transaction from the running or PIN states
     * that hold descriptors and context. It stores the parsed payment method and the raw reply as
     * the first event, and the initializer then moves on with RequestAuth. During
     * TransactionCanceling it is ignored; elsewhere it throws.
     */
    private fun onOnlineAuthRequired(state: ReaderState, command: CroneCommand): ReaderState =
        // Any non-zero status from the reader drops the connection, whatever the current state
        if (command.status != 0) {
            State.Disconnecting
        } else when (state) {
                is State.TransactionInitialized -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntrance -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntranceCanceledByReader -> {
                    State.TransactionConfirmedByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionCanceling -> state
                else -> throw UnexpectedCommandError(state, command)
            }
    /**
     * With no command outstanding, every reply is buffered as an event and the state moves to
     * Standby. The request is not examined.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatch, command: CroneCommand?, events: CroneCommand): ReaderState {
        return State.TransactionAuthBatchStandby(
            info = state.info,
            stats = state.stats,
            configuration = state.configuration,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            commands = state.commands,
            results = state.results,
            events = state.events + events
        )
    }
    /**
     * Standby keeps buffering until the authorizer runs the next command or ends the batch.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatchStandby, command: CroneCommand?, events: CroneCommand): ReaderState {
        return State.TransactionAuthBatchStandby(
            info = state.info,
            stats = state.stats,
            configuration = state.configuration,
            transaction = state.transaction,
            transactionConfig = state.transactionConfig,
            commands = state.commands,
            results = state.results,
            events = state.events + events
        )
    }
    /**
     * A reply whose sequence matches the awaited command becomes a result and returns to
     * TransactionAuthBatch for the next command. Anything else, such as a PIN or completion event,
     * is buffered and the wait goes on. For example, while waiting on 20, an event numbered 15 is
     * buffered and the reply numbered 20 is stored as a result.
     */
    private fun onOnlineAuthResponse(state: State.TransactionAuthBatchWaiting, command: CroneCommand?, events: CroneCommand): ReaderState {
        return when {
                command != null && command.sequence == events.sequence -> {
                    State.TransactionAuthBatch(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        commands = state.commands,
                        results = state.results + listOf(events.rawData()),
                        events = state.events
                    )
                }
                else -> {
                    State.TransactionAuthBatchWaiting(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        commands = state.commands,
                        results = state.results,
                        events = state.events + events,
                        command = state.command
                    )
                }
            }
    }
    /**
     * Handles the reader's end-of-transaction report. Before authorization the transaction is
     * marked canceled and waits in TransactionCanceledByReader for RequestValidation. The first
     * two cases pass PaymentMethod.Chip to toPaymentMethod; the PIN cases pass nothing. After
     * online PIN or a finished batch, validation starts directly. During canceling the event is
     * kept until the CANCEL_TX reply, and after that reply the transaction is declined.
     */
    private fun onTransactionCompleted(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.TransactionInitialized -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(PaymentMethod.Chip),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(PaymentMethod.Chip),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntrance -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.PinEntranceCanceledByReader -> {
                    State.TransactionCanceledByReader(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        descriptors = state.descriptors,
                        paymentMethod = command.toPaymentMethod(),
                        events = listOf(command.rawData()),
                        context = state.context
                    )
                }
                is State.OnlinePinEntrance -> {
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.OnlinePinEntranceCanceledByReader -> {
                    // Unlike plain online PIN entry above, a reader-canceled entry marks the
                    // transaction canceled before validation.
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction.markCanceled(),
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.TransactionAuthBatchDone -> {
                    State.TransactionValidating(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.TransactionCanceling -> {
                    State.TransactionCanceling(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = state.reason,
                        showFailureMessage = state.showFailureMessage,
                        completeEvent = command
                    )
                }
                is State.TransactionCanceled -> {
                    State.TransactionDeclined(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = null,
                        reason = state.reason,
                        showFailureMessage = state.showFailureMessage
                    )
                }
                is State.TransactionValidating,
                is State.TransactionValidated -> state
                is State.TransactionAuthRequired -> {
                    // A successful completion is not expected while authorisation is pending
                    when (command.status) {
                        0 -> throw UnexpectedCommandError(state, command)
                        else -> {
                            // TransactionAuthCanceled keeps the completion event.
                            // TransactionAuthorizerBatch later turns it into validation, and
                            // TransactionAuthorizerFailed into a decline.
                            State.TransactionAuthCanceled(
                                info = state.info,
                                stats = state.stats,
                                configuration = state.configuration,
                                transaction = state.transaction.markCanceled(),
                                transactionConfig = state.transactionConfig,
                                event = command
                            )
                        }
                    }
                }
                else -> throw UnexpectedCommandError(state, command)
            }
    /**
     * Online PIN completion leads to authorization, with the reply as the first event. After a
     * reader-side PIN cancel, restart is set to true. Validating and validated states ignore it;
     * any other state throws.
     */
    private fun onOnlinePinCompleted(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.OnlinePinEntrance -> {
                    State.TransactionAuthRequired(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData())
                    )
                }
                is State.OnlinePinEntranceCanceledByReader -> {
                    State.TransactionAuthRequired(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        events = listOf(command.rawData()),
                        restart = true
                    )
                }
                is State.TransactionValidating,
                is State.TransactionValidated -> state
                else -> throw UnexpectedCommandError(state, command)
            }
    /**
     * Card status needs zero status and one payload byte; otherwise the connection drops. The
     * result goes into stats.cardPresenceState and advances whichever query was pending: the
     * post-approval check, the refresh before Configured, or the check before the init command is
     * sent.
     */
    private fun onCardStatus(state: ReaderState, command: CroneCommand) = when {
            command.status == 0 && command.size == 1 -> {
                // The single payload byte is 1 when a card is inserted
                val cardPresenceState = when (command[0]) {
                    1.toByte() -> CardPresenceState.CardInserted
                    else -> CardPresenceState.NotPresented
                }
                when (state) {
                    is State.WaitingCardStatus -> {
                        State.CardPresentStatus(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration,
                            transaction = state.transaction,
                            transactionConfig = state.transactionConfig,
                            payload = state.payload
                        )
                    }
                    is State.FetchingCardPresenceStats -> {
                        State.Configured(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration
                        )
                    }
                    is State.TransactionFetchingCardState -> {
                        State.TransactionInitializing(
                            info = state.info,
                            stats = state.stats.copy(cardPresenceState = cardPresenceState),
                            configuration = state.configuration,
                            transaction = state.transaction,
                            descriptors = state.descriptors,
                            context = state.context,
                            command = state.command,
                            scheduledFailure = state.scheduledFailure
                        )
                    }
                    is State.Disconnecting -> state
                    else -> throw UnexpectedCommandError(state, command)
                }
            }

            else -> State.Disconnecting
        }
    /**
     * Records how a card was presented, but only while idle or during transaction setup. Other
     * states keep their stats unchanged.
     */
    private fun onCardPresented(state: ReaderState, cardPresenceState: CardPresenceState) = when (state) {
        is State.Ready -> {
            State.Ready(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration
            )
        }
        is State.WaitingForAmount -> {
            State.WaitingForAmount(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration
            )
        }
        is State.TransactionInitializing -> {
            State.TransactionInitializing(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                descriptors = state.descriptors,
                context = state.context,
                command = state.command,
                scheduledFailure = state.scheduledFailure
            )
        }
        is State.TransactionInitialized -> {
            State.TransactionInitialized(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                descriptors = state.descriptors,
                context = state.context
            )
        }
        is State.TransactionMessageFromReader -> {
            State.TransactionMessageFromReader(
                info = state.info,
                stats = state.stats.copy(cardPresenceState = cardPresenceState),
                configuration = state.configuration,
                transaction = state.transaction,
                message = state.message,
                descriptors = state.descriptors,
                context = state.context
            )
        }
        else -> state
    }
    /**
     * Marks the card as not present in the states that track removal, including the remove-card
     * prompt states. The transaction itself moves on only through the RemoveCard action.
     */
    private fun onCardRemoved(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
                is State.CardPresentStatus -> {
                    State.CardPresentStatus(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is State.Ready -> {
                    State.Ready(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration
                    )
                }
                is State.WaitingForAmount -> {
                    State.WaitingForAmount(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration
                    )
                }
                is State.TransactionInitializing -> {
                    State.TransactionInitializing(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        context = state.context,
                        command = state.command,
                        scheduledFailure = state.scheduledFailure
                    )
                }
                is State.ShowingRemoveCardMessage -> {
                    State.ShowingRemoveCardMessage(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload,
                        command = state.command
                    )
                }
                is State.RemoveCardMessageShown -> {
                    State.RemoveCardMessageShown(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is State.TransactionMessageFromReader -> {
                    State.TransactionMessageFromReader(
                        info = state.info,
                        stats = state.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                        configuration = state.configuration,
                        transaction = state.transaction,
                        message = state.message,
                        descriptors = state.descriptors,
                        context = state.context
                    )
                }
                else -> state
            }
    /**
     * In WaitingForGratuity, the amount is read only on status zero and is 0 otherwise. The status
     * code maps to Ok, Timeout, Canceled or GeneralError, and GratuityProvided carries both
     * values.
     */
    private fun onCaptureGratuity(state: ReaderState, command: CroneCommand) = when (state) {
        is State.WaitingForGratuity -> {
            val gratuityAmount = if (command.status == 0) command.toGratuityAmount() else 0L
            // Map the reader's status code to a gratuity status
            val gratuityStatus = when (command.status) {
                0 -> GratuityManager.GratuityStatus.Ok
                GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
                GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled
                else -> GratuityManager.GratuityStatus.GeneralError
            }
            State.GratuityProvided(
                info = state.info,
                stats = state.stats,
                configuration = state.configuration,
                transaction = state.transaction,
                requestType = state.requestType,
                gratuityAmount = gratuityAmount,
                gratuityStatus = gratuityStatus
            )
        }
        is State.CancelingGratuityRequest -> {
            // After an app cancel, whatever capture reply comes back declines the transaction with
            // the stored reason.
            State.TransactionDeclined(
                info = state.info,
                stats = state.stats,
                configuration = state.configuration,
                transaction = state.transaction,
                transactionConfig = null,
                reason = state.reason
            )
        }
        else -> state
    }
    /**
     * A request to use another interface becomes an InsertCard message. It applies from the
     * running state, or replaces an earlier message. A non-zero status, or any other state, is
     * ignored.
     */
    private fun onTryOtherInterface(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors,
                state.context)
            else -> state
        }
    }
    /**
     * The use-another-card message applies only from TransactionInitialized; an existing message
     * is not replaced.
     */
    private fun onTryOtherCard(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard, state.descriptors, state.context)
            else -> state
        }
    }
    /**
     * On-device CVM replaces a different message. When the same message is already shown, the
     * state object is returned as it is.
     */
    private fun onDeviceCvmRequired(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return state
        return when(state) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                state.info, state.stats, state.configuration, state.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
            is DatecsReader.State.TransactionMessageFromReader ->
                if (state.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) DatecsReader.State.TransactionMessageFromReader(
                    state.info, state.stats, state.configuration, state.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                else state
            else -> state
        }
    }
    /**
     * Reified form of the guards in the Request reducer: it sends when the state is a T and
     * otherwise logs the drop.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        if (state is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }
    /**
     * Every send takes a new sequence number and goes through toCroneCommand.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderV2Transport.Command.Send(toCroneCommand(command, sequence.nextValue())))
    }
    /**
     * In connected states an action with no transition throws. In disconnecting, connecting or
     * sleeping states, stale actions are absorbed and the state is returned unchanged.
     */
    private fun throwIfConnected(state: ReaderState, action: Action): ReaderState {
        if (state.isConnected()) throw UnsupportedActionError(state, action)
        return state
    }
    /**
     * Reply counterpart of the action guard above, throwing UnexpectedCommandError when connected.
     */
    private fun throwIfConnected(state: ReaderState, command: CroneCommand): ReaderState {
        if (state.isConnected()) throw UnexpectedCommandError(state, command)
        return state
    }
    // Any state outside the disconnected, connecting and sleeping ones counts as connected
    private fun ReaderState.isConnected(): Boolean
            = this !is DatecsReader.State.Disconnecting
            && this !is DatecsReader.State.Disconnected
            && this !is DatecsReader.State.AttachedToTransport
            && this !is DatecsReader.State.FallingInSleep
            && this !is DatecsReader.State.Connecting
            && this !is DatecsReader.State.Sleeping
            && this !is DatecsReader.State.DeepSleep
            && this !is DatecsReader.State.AwaitingAwake
    /**
     * Internal events of the state machine, coming from manager commands and from the transport.
     * Most override toString to log only the name and, where present, the id, rather than the byte
     * arrays and payloads they carry.
     */
    sealed class Action {
        class SetReady(val message: String) : Action()
        class SetWaitingForAmount(val message: String) : Action()
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }
        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionApproved[${id}]"
        }
        object Connect : Action() {
            override fun toString() = "Connect"
        }
        object Connected : Action() {
            override fun toString() = "Connected"
        }
        /**
         * Carries the cn value from AwaitingForPower into Sleeping and on into WakingUp.
         */
        class AwaitingRx(val cnData: ByteArray): Action() {
            override fun toString() = "AwaitingRx"
        }
        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }
        /**
         * The chain that mutate sends through Command.WakeUp once AwaitingAwake is entered.
         */
        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }
        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }
        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }
        /**
         * Wraps any command that has no action of its own; the state guard in the Request reducer
         * sends it or drops it.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }
        /**
         * request is the command the transport had outstanding when the reply came. It is null
         * when mutate reposts stored events, and batch handlers then never count the reply as a
         * result.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }
        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }
        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }
        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }
        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }
        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }
        class ConfigurationStart(val message:String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString() = "StartConfiguration"
        }
        /**
         * A batch of parametrised commands plus the configurator's context string, which is
         * carried through the following configuration states.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString() = "ConfigurationBatch"
        }
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }
        class FinishConfigurationCommand(val namedCommands: Map<String, NamedCommand>, val softwareUpdate: ReaderSoftwareUpdate, val pinByPassSupport: PinByPassSupported) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }
        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }
        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }
        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }
        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }
        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }
        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }
        /**
         * The builder is turned into a CroneCommand in the reducer, using a new sequence number.
         */
        class RequestGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }
        class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[${id}]"
        }
        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[${id}]"
        }
        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[${id}]"
        }
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) : Action() {
            override fun toString() = "WaitForInstallment[${id}]"
        }
        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }
    
        /**
         * Builder for the init command, which is built and numbered when reduced but sent only
         * after the card-status query.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context : String) : Action() {

            override fun toString(): String {
                return "InitTransaction"
            }
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "InitTransactionFailed"
            }
        }


        /**
         * response holds the raw reader data that is passed on to TransactionAuthRequired.
         */
        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {

            override fun toString(): String {
                return "RequestAuth[$id]"
            }
        }

        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {

            override fun toString(): String {
                return "RequestValidation[$id]"
            }
        }


        /**
         * Carries the transaction as updated after a reader message; it replaces the stored one.
         */
        class UpdateTransaction(val transaction: TransactionInfo) : Action() {

            override fun toString(): String {
                return "UpdateTransaction"
            }
        }

        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerBatch[$id]"
            }
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerBatchDone[$id]"
            }
        }

        /**
         * Builder for one authorization command; mutate numbers it when the waiting state is
         * entered.
         */
        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerRunCommand[$id]"
            }
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "TransactionAuthorizerFailed[$id]"
            }
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String {
                return "SetTransactionValidated[$id]"
            }
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "SetValidationFailed[$id]"
            }
        }


        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {

            override fun toString(): String {
                return "TransactionValidationRestart[${transaction.id}]"
            }
        }

        class TransactionRequireSignature(val id: UUID, val message: String, val merchantInfo: MerchantInfo, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String {
                return "TransactionRequireSignature[$id]"
            }
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {

            override fun toString(): String {
                return "TransactionSignatureCollected[$id]"
            }
        }

        class TransactionSignatureUploaded(val id: UUID, val cardPaymentUUID: String) : Action() {

            override fun toString(): String {
                return "TransactionSignatureUploaded[$id]"
            }
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "TransactionSignatureFailed[$id]"
            }
        }


        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "GetCardStatus[$transactionId]"
            }
        }


        /**
         * Keeps the manager's command itself, which mutate later sends as a reader command.
         */
        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {

            override fun toString(): String {
                return "ShowRemoveCardMessage"
            }
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "RemoveCard[$transactionId]"
            }
        }


        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowApprovedMessage[$transactionId]"
            }
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "SetApprovedMessageShown[$transactionId]"
            }
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowThankYouMessage[$transactionId]"
            }
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String {
                return "ShowPaymentCanceledMessage[$transactionId]"
            }
        }


        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString(): String {
                return "CompleteTransaction[$transactionId]"
            }
        }

        /**
         * reason ends up in TransactionDeclined or in a canceling state, depending on which state
         * the transaction is in.
         */
        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String {
                return "CancelTransaction[$transactionId]"
            }
        }

        object StopTransaction : Action() {

            override fun toString(): String {
                return "StopTransaction"
            }
        }

        class SetUpdating(val message: String) : Action() {

            override fun toString(): String {
                return "SetUpdating"
            }
        }

        /**
         * Builder for one update command, numbered when UpdateBatching is entered.
         */
        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "UpdateRunCommand"
            }
        }

        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {

            override fun toString(): String {
                return "UpdateSetInProgress"
            }
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {

            override fun toString(): String {
                return "UpdateSetFailed"
            }
        }

        object UpdateSetBatch : Action() {

            override fun toString(): String {
                return "UpdateSetBatch"
            }
        }

        object UpdateRestart : Action() {

            override fun toString(): String {
                return "UpdateRestart"
            }
        }

        /**
         * Builder for the command sent when UpdateRebooting is entered.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String {
                return "UpdateSetRebooting"
            }
        }

        object UpdateReconnect : Action() {

            override fun toString(): String {
                return "UpdateReconnect"
            }
        }

        object UpdateRebootTimeout : Action() {

            override fun toString(): String {
                return "UpdateRebootTimeout"
            }
        }
}
}
