/*
 * Runs one card reader as a state machine over a ReaderV1Transport. App commands arrive through
 * command() and transport events through transportObserver, and both become Action objects.
 * action() folds each Action into the current ReaderState with reduce inside the MutableState
 * update. mutate is handed to that holder as its change callback and sends the reader command each
 * new state calls for. Every outgoing command takes a fresh number from the shared sequence
 * counter, and batch states keep a response only when its sequence matches the command that was
 * sent. Connect must come first, because the transport observer is only registered on entering
 * AttachedToTransport.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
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
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CANCEL_TX
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CAPTURE_GRATUITY
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_INSERTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_REMOVED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CARD_SWIPED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CHARGING_STARTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CHARGING_STOPPED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CTLS_CARD_READ
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DEVICE_CVM_REQUIRED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_DISPLAY_TEXT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_GET_CARD_STATUS
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_INIT_TX
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_ONLINE_AUTH_REQUIRED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_ONLINE_PIN_COMPLETED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_DIGIT_ENTERED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_CANCELED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRANSACTION_COMPLETED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_CARD
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_INTERFACE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_CANCELED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_TIMEOUT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.util.UUID

internal class DatecsReaderV1 @JvmOverloads constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop = ReadersManagerKt.getReaders(EventsLoop.Companion),
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    state: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader {

    /**
     * Thrown by the on* event handlers when the reader reports an event that the current state has
     * no rule for, for example an init-transaction answer outside TransactionInitializing. It is
     * raised from inside reduce, so it propagates out of action() and through the state holder's
     * update.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Logger looked up by the peripheral's address; every transition and dropped command below is
     * logged through it.
     */
    private val logger: Log = DatecsReaderV1Kt.getDatecsReaderV1(Log)[peripheral.address]
    /**
     * Holds the current ReaderState, seeded with the constructor's state. Every change goes
     * through action(), and mutate is passed in as the callback that turns a transition into
     * transport commands.
     */
    private val _state = MutableState.create<ReaderState>(state, ::mutate)
    /**
     * Shared source of sequence numbers. Each command built in reduce, mutate or doSend calls
     * nextValue once. The batch response handlers compare a response's sequence with the sent
     * command's sequence, so every command needs its own number.
     */
    private val sequence = SequenceNumberImpl()
    /**
     * Gives callers the same holder through the read-only State interface, so only action() can
     * change it.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderState> = _state
    // Translates transport state changes into reader actions
    private val transportObserver = object : StateObserver<ReaderV1Transport.State> {
        // Maps each transport state to exactly one Action. Received carries both the command the
        // transport sent and the reader's answer, which the Response reducers use for sequence
        // matching. Timeout and NotSent become actions that move most states to Disconnecting, and
        // Invalid moves any state to Invalid.
        override fun onNext(state: ReaderV1Transport.State) {
            logger.d("New transport state: ${state.javaClass.simpleName}")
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
     * Entry point for app-side commands. Each known command type is unpacked into its matching
     * Action, so reduce only sees plain data. Any other command is wrapped in Action.Request,
     * whose reducer forwards only GetInfo and the batch RunCommand types to the reader, and only
     * in the state waiting for their answers.
     */
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: ${command.javaClass.simpleName}")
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
     * Reduces the state that update passes in and returns the result as the new state. The log
     * line records old state, new state and the action's short toString. UnexpectedCommandError,
     * ActionNotSupportedError and AssertionError thrown by the reducers leave through here.
     */
    private fun action(action: Action): Boolean = _state.update {
        val state = reduce(it, action)
        logger.d("State: $it -> $state. Action: $action")
        state
    }
    /**
     * Queues an action on the events loop instead of running it at once. mutate uses this to
     * replay stored reader events. Posting means they are reduced as separate transitions on the
     * loop rather than re-entering action() from inside the running update.
     */
    private fun post(newAction: Action) {
        loop.post { action(newAction) }
    }
    /**
     * Routes each Action to its typed overload. The when is used as an expression over the sealed
     * Action class, so adding an Action subclass will not compile until a branch is added here.
     * Being internal, it can be called with any state and action pair without the state holder or
     * mutate taking part.
     */
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        return when (action) {
            is Action.Response -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Connect -> reduce(state, action)
            is Action.TransportReady -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
            is Action.TransportDisconnected -> reduce(state, action)
            is Action.InvalidTransport -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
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
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)
            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)
            is Action.CancelTransaction -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)
            is Action.SetWaitingForAmount -> reduce(state, action)
            is Action.StopTransaction -> reduce(state, action)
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
    }
    /**
     * Handles reader answers and events. Batch-style states get the response first, before any
     * validity check, and their own handler decides what to keep. Every other state moves to
     * Disconnecting on a response that fails isValid. Otherwise the reader's command code selects
     * the matching on* handler.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        return when {
            // The request in Action.Response is the command the transport reports as sent. The
            // handler never leaves ConfigurationBatch; it only grows the results list when the
            // sequences match.
            state is DatecsReader.State.ConfigurationBatch -> state.onConfigurationResponse(
                response.request,
                response.response
            )
            state is DatecsReader.State.FetchUpdateDescriptorsBatch -> state.onFetchUpdateDescriptorsResponse(
                response.request,
                response.response
            )
            // The handler acts on FetchDescriptorsBatch and FetchDescriptorsCanceled. A canceled
            // fetch is closed out by the first matching response, and any other state of this type
            // stays as it is.
            state is DatecsDescriptorsFetcherStates -> state.onFetchDescriptorsResponse(
                response.request,
                response.response
            )
            // All three online-auth batch states keep every response. Only
            // TransactionAuthBatchWaiting takes one as the answer to its pending command. The rest
            // are stored as events, which mutate replays once the batch is done.
            state is DatecsReader.State.TransactionAuthBatch -> state.onOnlineAuthResponse(
                response.request,
                response.response
            )
            state is DatecsReader.State.TransactionAuthBatchStandby -> state.onOnlineAuthResponse(
                response.request,
                response.response
            )
            state is DatecsReader.State.TransactionAuthBatchWaiting -> state.onOnlineAuthResponse(
                response.request,
                response.response
            )
            // UpdateBatching has one update command in flight. A matching response records its
            // result and returns to UpdateBatch, or to TransactionStarted when a transaction was
            // started in the meantime.
            state is DatecsReader.State.UpdateBatching -> state.onUpdateBatchResponse(
                response.request,
                response.response
            )
            // The state here is not collecting a batch, so an answer that fails isValid ends the
            // connection rather than being stored.
            !response.response.isValid() -> {
                logger.d("Not valid command received: ${response.response}")
                DatecsReader.State.Disconnecting
            }
            else -> {
                // s starts as the current state. An event code with no branch leaves it unchanged
                // after logging. Card inserted, swiped and contactless-read events share
                // onCardPresented with different presence values, and the two charging events
                // share onChargeStateChanged.
                var s = state
                // Dispatch on the reader's command / event code
                when (response.response.command) {
                    COMMAND_DEVICE_INFO -> s = s.onDeviceInfo(response.response)
                    COMMAND_GET_CARD_STATUS -> s = s.onCardStatus(response.response)
                    COMMAND_INIT_TX -> s = s.onInitTransaction(response.response)
                    COMMAND_CANCEL_TX -> s = s.onTransactionCanceled(response.response)
                    COMMAND_DISPLAY_TEXT -> s = s.onDisplayText(response.response)
                    COMMAND_CAPTURE_GRATUITY -> s = s.onCaptureGratuity(response.response)
                    COMMAND_CARD_REMOVED -> s = s.onCardRemoved(response.response)
                    COMMAND_CARD_INSERTED -> s = s.onCardPresented(CardPresenceState.CardInserted)
                    COMMAND_CARD_SWIPED -> s = s.onCardPresented(CardPresenceState.CardSwiped)
                    COMMAND_CTLS_CARD_READ -> s = s.onCardPresented(CardPresenceState.CtlsCardRead)
                    // These three are plain functions taking s rather than ReaderState extensions.
                    // Each acts only on status 0 in TransactionInitialized, and two of them also
                    // in TransactionMessageFromReader. All other states are returned unchanged.
                    COMMAND_DEVICE_CVM_REQUIRED -> s = onDeviceCvmRequired(s, response.response)
                    COMMAND_TRY_OTHER_CARD -> s = onTryOtherCard(s, response.response)
                    COMMAND_TRY_OTHER_INTERFACE -> s = onTryOtherInterface(s, response.response)
                    COMMAND_CHARGING_STARTED -> s = s.onChargeStateChanged(true)
                    COMMAND_CHARGING_STOPPED -> s = s.onChargeStateChanged(false)
                    COMMAND_ONLINE_AUTH_REQUIRED -> s = s.onOnlineAuthRequired(response.response)
                    COMMAND_TRANSACTION_COMPLETED -> s = s.onTransactionCompleted(response.response)
                    COMMAND_PIN_ENTRY_STARTED -> s = s.onPinEntranceStarted(response.response)
                    COMMAND_PIN_DIGIT_ENTERED -> s = s.onPinDigitEntered(response.response)
                    COMMAND_ONLINE_PIN_COMPLETED -> s = s.onOnlinePinCompleted(response.response)
                    COMMAND_PIN_ENTRY_CANCELED -> s = s.onPinEntranceCanceled(response.response)
                    else -> logger.d("Unknown command: ${response.response}")
                }
                return s
            }
        }
    }
    /**
     * Only Initial or Disconnected can attach. Entering AttachedToTransport makes mutate register
     * the transport observer. A Connect in any other state, including while already attached or
     * connecting, is ignored.
     */
    private fun reduce(state: ReaderState, connect: Action.Connect): ReaderState {
        return when (state) {
            is ReaderState.Initial, is ReaderState.Disconnected -> {
                DatecsReader.State.AttachedToTransport
            }
            else -> state
        }
    }
    /**
     * From Connecting or UpdateReconnecting the reader goes to Unknown. Unknown is the only state
     * in which a GetInfo Request is forwarded, so reader identification starts here.
     * TransportReady in any other state is ignored.
     */
    private fun reduce(state: ReaderState, ready: Action.TransportReady): ReaderState {
        return when {
            state is ReaderState.Connecting || state is DatecsReader.State.UpdateReconnecting -> {
                DatecsReader.State.Unknown
            }
            else -> state
        }
    }
    /**
     * In a state of type UpdateReaderStates.Rebooting, a disconnect moves to UpdateApplying with
     * info, stats and configuration kept. In AttachedToTransport it moves to Connecting, whose
     * mutate branch asks the transport to connect. Example: Connect → AttachedToTransport →
     * TransportDisconnected → Connecting → TransportReady → Unknown. Any other state goes to
     * Disconnected, and mutate then removes the observer.
     */
    private fun reduce(state: ReaderState, disconnected: Action.TransportDisconnected): ReaderState {
        return when {
            state is UpdateReaderStates.Rebooting -> {
                DatecsReader.State.UpdateApplying(state.info, state.stats, state.configuration)
            }
            state is DatecsReader.State.AttachedToTransport -> {
                DatecsReader.State.Connecting
            }
            else -> {
                DatecsReader.State.Disconnected
            }
        }
    }
    /**
     * Disconnected and Disconnecting are returned unchanged. Every other state moves to
     * Disconnecting, for which mutate sends the transport Disconnect command.
     */
    private fun reduce(state: ReaderState, disconnect: Action.Disconnect): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is ReaderState.Disconnecting -> {
                state
            }
            else -> {
                DatecsReader.State.Disconnecting
            }
        }
    }
    /**
     * Forwards a few commands straight to the reader through doSend, each only in the state that
     * expects its answer. GetInfo is sent in Unknown, and the configuration, update-descriptor and
     * descriptor RunCommands in their batch states. Mismatches are logged and dropped, and command
     * types not listed are ignored without a log. The state is returned unchanged, because the
     * answer arrives later as a Response.
     */
    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        when (request.command) {
            is ManagerReaderCommand.GetInfo -> {
                when (state) {
                    is ReaderState.Unknown -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                when (state) {
                    is DatecsReader.State.ConfigurationBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                when (state) {
                    is DatecsReader.State.FetchUpdateDescriptorsBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                when (state) {
                    is DatecsReader.State.FetchDescriptorsBatch -> doSend(request.command)
                    else -> logger.d("Command: ${request.command.javaClass.simpleName} was dropped. Condition is not met.")
                }
            }
        }
        return state
    }
    /**
     * A timed-out command ends the connection in every state except Disconnected and the Rebooting
     * states, where the timeout is ignored.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> state
            else -> DatecsReader.State.Disconnecting
        }
    }
    /**
     * Same rule as a timeout: a command the transport could not send ends the connection, except
     * in Disconnected or a Rebooting state.
     */
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return when (state) {
            is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> state
            else -> DatecsReader.State.Disconnecting
        }
    }
    /**
     * Configuration can begin only from NotConfigured, which onDeviceInfo enters after reading
     * serial and software. ConfigurationStarting makes mutate show start.message, and the reader's
     * display answer moves to ConfigurationStarted.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return when (state) {
            is DatecsReader.State.NotConfigured -> {
                DatecsReader.State.ConfigurationStarting(state.info, start.message, start.context)
            }
            else -> state
        }
    }
    /**
     * Each batch starts with an empty results list, both the first one after ConfigurationStarted
     * and each later one after a ConfigurationResult. Results therefore never carry over from one
     * batch to the next.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationBatch(
                    state.info,
                    state.configurationContext,
                    batch.commands,
                    listOf(),
                    batch.context
                )
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationBatch(
                    state.info,
                    state.configurationContext,
                    batch.commands,
                    listOf(),
                    batch.context
                )
            }
            else -> state
        }
    }
    /**
     * Leaves the batch with the results the configurator supplies in the action, not with those
     * collected in state.results. Any other connected state throws.
     */
    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
                state.info,
                state.configurationContext,
                result.result,
                result.context
            )
            else -> state.throwIfConnected(result)
        }
    }
    /**
     * Accepted only after a batch result. The finished state keeps info plus the named commands,
     * software update and PIN bypass data handed over by the configurator, and drops the
     * configuration context.
     */
    private fun reduce(state: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    state.info,
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            }
            else -> state
        }
    }
    /**
     * Any of the four in-progress configuration states can fail. ConfigurationFailing shows
     * failed.message, and a successful display answer turns it into ConfigurationFailed. From
     * there SetNotConfiguredState returns to NotConfigured. Other states ignore the failure.
     */
    private fun reduce(state: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(state.info, failed.error, failed.message)
            }
            else -> state
        }
    }
    /**
     * Done is accepted either after the communication step or straight from ConfigurationStarted,
     * so the batch states can be skipped. Both paths go on to fetch update descriptors with the
     * configuration from the action.
     */
    private fun reduce(state: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    done.configuration
                )
            }
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    done.configuration
                )
            }
            else -> state
        }
    }
    /**
     * Raised by throwIfConnected when an action reaches a connected state that has no transition
     * for it.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")
    /**
     * Retry path: ConfigurationFailed returns to NotConfigured with the same reader info, so
     * ConfigurationStart can run again. In any other connected state this throws.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.SetNotConfiguredState
    ): ReaderState =
        when (state) {
            is State.ConfigurationFailed ->
                State.NotConfigured(state.info)
            else ->
                state.throwIfConnected(action)
        }
    /**
     * An invalid transport ends in Invalid from any state, and mutate then removes the transport
     * observer.
     */
    private fun reduce(
        state: ReaderState,
        transport: Action.InvalidTransport
    ): ReaderState = State.Invalid
    /**
     * Starts an update-descriptor batch with empty results. Responses are collected by
     * onFetchUpdateDescriptorsResponse until UpdateDescriptorsDone or UpdateDescriptorsFailed
     * arrives.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.UpdateDescriptorsBatch
    ): ReaderState =
        when (state) {
            is State.FetchUpdateDescriptors ->
                State.FetchUpdateDescriptorsBatch(
                    state.info,
                    state.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            else ->
                state.throwIfConnected(batch)
        }
    /**
     * Done is accepted whether or not a batch ran. The update status goes into freshly created
     * CardReaderStats, and FetchingBatteryStats makes mutate send GetInfo so the battery state is
     * read next.
     */
    private fun reduce(
        state: ReaderState,
        done: Action.UpdateDescriptorsDone
    ): ReaderState =
        when (state) {
            is State.FetchUpdateDescriptors ->
                State.FetchingBatteryStats(
                    state.info,
                    state.configuration,
                    CardReaderStats.create(updateStatus = done.status)
                )
            is State.FetchUpdateDescriptorsBatch ->
                State.FetchingBatteryStats(
                    state.info,
                    state.configuration,
                    CardReaderStats.create(updateStatus = done.status)
                )
            else ->
                state.throwIfConnected(done)
        }
    /**
     * Failing to fetch update descriptors ends in ConfigurationFailing with the given message
     * shown on the reader, and from there it follows the same path as any configuration failure.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.UpdateDescriptorsFailed
    ): ReaderState {
        return when (state) {
            is State.FetchUpdateDescriptors ->
                State.ConfigurationFailing(state.info, failed.error, failed.message)

            is State.FetchUpdateDescriptorsBatch ->
                State.ConfigurationFailing(state.info, failed.error, failed.message)
            else ->
                state.throwIfConnected(failed)
        }
    }
    /**
     * A transaction can start from the idle states and from update states that sit between
     * commands; each keeps info, stats and configuration. While an update command is in flight
     * (UpdateBatching), the transaction is only stored. onUpdateBatchResponse switches to
     * TransactionStarted once that command's answer arrives.
     */
    private fun reduce(
        state: ReaderState,
        transaction: Action.StartTransaction
    ): ReaderState =
        when (state) {
            is State.Ready ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.WaitingForAmount ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateStarted ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateFailed ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateBatch ->
                State.TransactionStarted(
                    state.info,
                    state.stats,
                    state.configuration,
                    transaction.transaction
                )
            is State.UpdateBatching ->
                State.UpdateBatching(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.command,
                    transaction.transaction
                )
            else -> state.throwIfConnected(transaction)
        }
    /**
     * Descriptor fetching starts only once the final amount is known, and it starts with empty
     * results.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.DescriptorFetcherBatch
    ): ReaderState =
        when (state) {
            is State.HasFinalAmount ->
                State.FetchDescriptorsBatch(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    batch.commands,
                    emptyList()
                )
            else ->
                state.throwIfConnected(batch)
        }
    /**
     * The fetch is given up before any batch state was entered, so the transaction is declined
     * directly with a null transaction config.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.DescriptorFetcherFailed
    ): ReaderState =
        when (state) {
            is State.HasFinalAmount ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            else ->
                state.throwIfConnected(failed)
        }
    /**
     * A canceled fetch declines with the reason stored at cancel time. A normal fetch keeps the
     * descriptors handed over by the fetcher in the action, not its own collected results.
     */
    private fun reduce(
        state: ReaderState,
        descriptors: Action.SetHasDescriptors
    ): ReaderState =
        when (state) {
            is State.FetchDescriptorsCanceled ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    state.reason
                )
            is State.FetchDescriptorsBatch ->
                State.HasDescriptors(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    descriptors.descriptors
                )
            else ->
                state.throwIfConnected(descriptors)
        }
    /**
     * Requests for another transaction, and any request outside a transaction state, are ignored.
     * For the current transaction, TransactionStarted and GratuityErrorMessageShown enter
     * WaitingForGratuity; the reader command is built here and takes its sequence number now.
     * Declined, failing or completed transactions ignore the request, and any other state throws
     * while connected.
     */
    private fun reduce(
        state: ReaderState,
        gratuity: Action.RequestGratuity
    ): ReaderState =
        when (state) {
            is TransactionReaderStates ->
                when {
                    state.transaction.id == gratuity.transaction.id ->
                        when (state) {
                            is State.TransactionStarted ->
                                State.WaitingForGratuity(
                                    state.info,
                                    state.stats,
                                    state.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            is State.GratuityErrorMessageShown ->
                                State.WaitingForGratuity(
                                    state.info,
                                    state.stats,
                                    state.configuration,
                                    gratuity.transaction,
                                    gratuity.requestType,
                                    gratuity.command.toCroneCommand(sequence.nextValue())
                                )
                            is State.TransactionDeclined,
                            is TransactionReaderStates.Failing,
                            is TransactionReaderStates.Completed -> state
                            else ->
                                state.throwIfConnected(gratuity)
                        }
                    else -> state
                }
            else -> state
        }
    /**
     * Fails the gratuity step either before or after the reader answered. The id must match,
     * otherwise a connected reader throws.
     */
    private fun reduce(
        state: ReaderState,
        gratuity: Action.FailGratuity
    ): ReaderState =
        when (state) {
            is State.TransactionStarted ->
                if (state.transaction.id == gratuity.id)
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        gratuity.reason
                    )
                else state.throwIfConnected(gratuity)
            is State.GratuityProvided -> {
                if (state.transaction.id == gratuity.id)
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        gratuity.reason
                    )
                else state.throwIfConnected(gratuity)
            }
            else ->
                state.throwIfConnected(gratuity)
        }
    /**
     * Accepts the gratuity value together with the transaction carrying it, which replaces the
     * stored one. TransactionStarted accepts it too, so no gratuity prompt on the reader is
     * needed.
     */
    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState =
        when (state) {
            is State.TransactionStarted ->
                if (state.transaction.id == value.transaction.id) {
                    State.HasGratuityValue(state.info, state.stats, state.configuration, value.transaction)
                } else state.throwIfConnected(value)
            is State.GratuityProvided -> {
                if (state.transaction.id == value.transaction.id) {
                    State.HasGratuityValue(state.info, state.stats, state.configuration, value.transaction)
                } else state.throwIfConnected(value)
            }
            else ->
                state.throwIfConnected(value)
        }
    /**
     * Accepted only after the reader gave a gratuity answer. The state keeps requestType, so a
     * later RequestGratuity can ask again. Its display answer moves to GratuityErrorMessageShown,
     * or to TransactionDeclined if a cancel was recorded in the meantime.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState =
        when (state) {
            is State.GratuityProvided ->
                if (state.transaction.id == message.id) {
                    State.ShowingGratuityErrorMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        message.error,
                        message.message
                    )
                } else state.throwIfConnected(message)
            else ->
                state.throwIfConnected(message)
        }
    /**
     * Installment failure is accepted only right after the gratuity value is set, and only for the
     * same transaction.
     */
    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == installment.id) {
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        installment.reason
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }
    /**
     * Shows the waiting message. The trailing null is the failure slot, which CancelTransaction
     * may fill before the display answer arrives. If it is filled, onDisplayText declines instead
     * of moving to WaitingForInstallment.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.WaitForInstallment
    ): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == installment.id) {
                    State.ShowingWaitingForInstallmentMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        installment.options,
                        installment.message,
                        null
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }
    /**
     * A choice is accepted only once the waiting message has been shown, that is in
     * WaitingForInstallment.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.SelectInstallment
    ): ReaderState =
        when (state) {
            is State.WaitingForInstallment ->
                if (state.transaction.id == installment.id) {
                    State.InstallmentSelected(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        installment.option
                    )
                } else state.throwIfConnected(installment)
            else ->
                state.throwIfConnected(installment)
        }
    /**
     * The final amount comes either straight after the gratuity value or after an installment
     * choice. Both lead to HasFinalAmount, where descriptor fetching begins.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState =
        when (state) {
            is State.HasGratuityValue ->
                if (state.transaction.id == amount.transaction.id) {
                    State.HasFinalAmount(state.info, state.stats, state.configuration, amount.transaction)
                } else state.throwIfConnected(amount)
            is State.InstallmentSelected ->
                if (state.transaction.id == amount.transaction.id) {
                    State.HasFinalAmount(state.info, state.stats, state.configuration, amount.transaction)
                } else state.throwIfConnected(amount)
            else ->
                state.throwIfConnected(amount)
        }
    /**
     * Builds the init command now, taking its sequence number, and stores it in
     * TransactionFetchingCardState. mutate first asks for card status. onCardStatus carries the
     * stored command into TransactionInitializing, whose mutate branch sends it.
     */
    private fun reduce(
        state: ReaderState,
        transaction: Action.InitTransaction
    ): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    transaction.context,
                    transaction.command.toCroneCommand(sequence.nextValue())
                )
            else ->
                state.throwIfConnected(transaction)
        }
    /**
     * The reader asked for online authorization. The authorizer's config and the reader's raw
     * response move into TransactionAuthRequired, where the authorizer's batch can start.
     */
    private fun reduce(
        state: ReaderState,
        auth: Action.RequestAuth
    ): ReaderState =
        when (state) {
            is State.TransactionConfirmedByReader -> {
                if (state.transaction.id == auth.id)
                    State.TransactionAuthRequired(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        auth.config,
                        auth.response
                    )
                else state.throwIfConnected(auth)
            }
            else ->
                state.throwIfConnected(auth)
        }
    /**
     * Validation is requested after the reader ended the transaction itself
     * (TransactionCanceledByReader). The raw reader data from the action is carried into
     * TransactionValidating.
     */
    private fun reduce(
        state: ReaderState,
        validation: Action.RequestValidation
    ): ReaderState =
        when (state) {
            is State.TransactionCanceledByReader -> {
                if (state.transaction.id == validation.id) {
                    State.TransactionValidating(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        validation.config,
                        validation.response
                    )
                } else state.throwIfConnected(validation)
            }
            else ->
                state.throwIfConnected(validation)
        }
    /**
     * Initializer failure is accepted before the init command was built (HasDescriptors) or after
     * the reader rejected it (TransactionInitializationFailed). Both decline with a null
     * transaction config.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.InitTransactionFailed
    ): ReaderState =
        when (state) {
            is State.HasDescriptors ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            is State.TransactionInitializationFailed ->
                State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            else ->
                state.throwIfConnected(failed)
        }
    /**
     * Mismatched ids are ignored here instead of throwing. If the reader already ended
     * authorization (TransactionAuthCanceled), no batch runs: validation starts from the raw data
     * of the stored completion event. Otherwise a new batch starts with empty results and events.
     */
    private fun reduce(
        state: ReaderState,
        batch: Action.TransactionAuthorizerBatch
    ): ReaderState =
        when (state) {
            is State.TransactionAuthCanceled ->
                if (state.transaction.id == batch.id) {
                    State.TransactionValidating(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        batch.transactionConfig,
                        listOf(state.event.rawData())
                    )
                } else {
                    state
                }
            is State.TransactionAuthRequired ->
                if (state.transaction.id == batch.id) {
                    State.TransactionAuthBatch(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        batch.transactionConfig,
                        batch.commands,
                        emptyList(),
                        emptyList()
                    )
                } else {
                    state
                }
            else -> state
        }
    /**
     * The pending command becomes TransactionAuthBatchWaiting. mutate sends it with a fresh
     * sequence number, and the matching answer returns the state to TransactionAuthBatch. Events
     * already stored in Standby are kept.
     */
    private fun reduce(
        state: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ): ReaderState {
        return when (state) {
            is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchWaiting(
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
            is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchWaiting(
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
            else -> state.throwIfConnected(command)
        }
    }
    /**
     * A failure for another transaction, or outside an authorizer state, is ignored. The condition
     * reads as (AuthRequired and isTxStopped) or AuthCanceled; in those cases the transaction is
     * declined directly and no cancel command is sent. Otherwise TransactionCanceling is entered
     * with showFailureMessage true and no completion event, and mutate sends the cancel command.
     */
    private fun reduce(
        state: ReaderState,
        failed: Action.TransactionAuthorizerFailed
    ): ReaderState =
        when (state) {
            is TransactionAuthorizerState -> {
                if (state.transaction.id != failed.id) {
                    state
                } else if (
                    state is State.TransactionAuthRequired && state.isTxStopped ||
                    state is State.TransactionAuthCanceled
                ) {
                    State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        failed.reason
                    )
                } else {
                    State.TransactionCanceling(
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
            else -> state
        }
    /**
     * Ends the batch from Batch or Standby, and mutate then replays the events collected in that
     * state. Repeated done actions in OnlinePinEntrance or TransactionAuthBatchDone are ignored.
     * In TransactionAuthBatchWaiting, as in any other connected state, it throws.
     */
    private fun reduce(
        state: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState =
        when (state) {
            is State.TransactionAuthBatch -> {
                State.TransactionAuthBatchDone(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig
                )
            }
            is State.TransactionAuthBatchStandby -> {
                State.TransactionAuthBatchDone(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig
                )
            }
            is State.OnlinePinEntrance -> state
            is State.TransactionAuthBatchDone -> state
            else -> {
                state.throwIfConnected(done)
            }
        }
    /**
     * Starts the card-removal check for an approved transaction. mutate asks the reader for card
     * status, and onCardStatus moves to CardPresentStatus with the reported presence.
     */
    private fun reduce(state: ReaderState, action: Action.GetCardStatus): ReaderState {
        return when (state) {
            is TransactionReaderStates.Approved -> if (state.transaction.id == action.transactionId) {
                State.WaitingCardStatus(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.payload

                )
            } else state
            else -> state
        }

    }
    /**
     * Accepted in any RemoveCardState.CardStatus state of this transaction. mutate sends the
     * command's reader form, and onDisplayText moves ShowingRemoveCardMessage to
     * RemoveCardMessageShown.
     */
    private fun reduce(state: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState {
        return when (state) {
            is RemoveCardState.CardStatus ->
                if (state.transaction.id == action.command.transactionId) {
                    State.ShowingRemoveCardMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.command
                    )
                } else state
            else -> state
        }
    }
    /**
     * Card removal can be confirmed from the card status, directly from an approved state, or
     * after the remove-card message was shown. All three keep the payload needed for the approved
     * message.
     */
    private fun reduce(state: ReaderState, action: Action.RemoveCard): ReaderState {
        return when (state) {
            is State.CardPresentStatus ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is TransactionReaderStates.Approved ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is State.RemoveCardMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.CardIsRemoved(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            else -> state
        }
    }
    /**
     * The approved message is shown only after the card is removed. mutate displays
     * action.message, and the display answer moves to ShowingApprovedMessage.
     */
    private fun reduce(state: ReaderState, action: Action.ShowApprovedMessage): ReaderState {
        return when (state) {
            is State.CardIsRemoved ->
                if (state.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.message
                    )
                } else state
            else -> state
        }
    }
    /**
     * Accepts the confirmation after the reader's display answer (ShowingApprovedMessage) or
     * directly from CardIsRemoved, which skips the display step.
     */
    private fun reduce(state: ReaderState, action: Action.SetApprovedMessageShown): ReaderState {
        return when (state) {
            is State.ShowingApprovedMessage ->
                if (state.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                } else state
            is State.CardIsRemoved ->
                if (state.transaction.id == action.transactionId)
                    State.ApprovedMessageShown(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload
                    )
                else state
            else -> state
        }
    }
    /**
     * A signature is required only after validation. SignatureCollecting makes mutate display
     * action.message and stores the merchant info and the payload from the action.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionRequireSignature): ReaderState {
        return when (state) {
            is State.TransactionValidated ->
                State.SignatureCollecting(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.merchantInfo,
                        action.payload,
                        action.message
                )
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * Keeps the signature from the app; the id must match the transaction being signed.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureCollected): ReaderState {
        return when (state) {
            is State.SignatureCollecting -> if (state.transaction.id == action.id) {
                State.SignatureCollected(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload,
                        action.signature
                )
            } else state
            else -> state
        }
    }
    /**
     * Records the upload identifier. The state then waits for TransactionApproved, which accepts
     * SignatureUploaded.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureUploaded): ReaderState {
        return when (state) {
            is State.SignatureCollected -> if (state.transaction.id == action.id) {
                State.SignatureUploaded(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload,
                        action.cardPaymentUUID
                )
            } else state
            else -> state
        }
    }
    /**
     * Any signature-collector state of this transaction can fail, and it is declined with its
     * transaction config.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureFailed): ReaderState {
        return when (state) {
            is TransactionSignatureCollectorState -> if (state.transaction.id == action.id) {
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.reason
                )
            } else state
            else -> state
        }
    }
    /**
     * Validation failure declines with the config used for validation; other ids and states ignore
     * it.
     */
    private fun reduce(state: ReaderState, action: Action.SetValidationFailed): ReaderState {
        return when (state) {
            is State.TransactionValidating -> if (state.transaction.id == action.id) {
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.reason
                )
            } else state
            else -> state
        }
    }
    /**
     * The payload becomes part of TransactionValidated. From there a signature may be required, or
     * approval given directly.
     */
    private fun reduce(state: ReaderState, action: Action.SetTransactionValidated): ReaderState {
        return when (state) {
            is State.TransactionValidating -> if (state.transaction.id == action.id) {
                State.TransactionValidated(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            } else state
            else -> state
        }
    }
    /**
     * Restart drops the validation data and returns to HasFinalAmount with the transaction from
     * the action. Descriptor fetching and initialization therefore run again.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionValidationRestart): ReaderState {
        return when (state) {
            is State.TransactionValidating ->
                if (state.transaction.id == action.transaction.id) {
                    val transaction = action.transaction
                    State.HasFinalAmount(
                            state.info,
                            state.stats,
                            state.configuration,
                            transaction
                    )
                } else state
            else -> state
        }
    }
    /**
     * showFailureMessage decides whether the reader displays the cancel message. When it is false,
     * the display step is skipped and the state goes straight to PaymentCanceledMessageShown, from
     * which CompleteTransaction finishes.
     */
    private fun reduce(state: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState {
        return when (state) {
            is State.TransactionDeclined -> {
                if (state.transaction.id == action.transactionId) {
                    if (state.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                                state.info,
                                state.stats,
                                state.configuration,
                                state.transaction,
                                state.reason,
                                action.message
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                                state.info,
                                state.stats,
                                state.configuration,
                                state.transaction,
                                state.reason
                        )
                    }
                } else state
            }
            else -> state
        }
    }
    /**
     * Thank-you is shown only after the approved message, and its display answer gives
     * ThankYouMessageShown.
     */
    private fun reduce(state: ReaderState, action: Action.ShowThankYouMessage): ReaderState {
        return when (state) {
            is State.ApprovedMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.ShowingThankYouMessage(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction,
                            state.transactionConfig,
                            state.payload,
                            action.message
                    )
                } else state
            else -> state
        }
    }
    /**
     * Approval is accepted after validation or after the signature upload. The payload from the
     * action replaces the one held in those states.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionApproved): ReaderState {
        return when (state) {
            is State.TransactionValidated ->
                State.TransactionApproved(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            is State.SignatureUploaded ->
                State.TransactionApproved(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        action.payload
                )
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * States with a reader command in flight record the reason instead of changing step.
     * TransactionFetchingCardState and TransactionInitializing keep it as scheduledFailure, and
     * the two Showing message states keep it as their failure; each is acted upon when the
     * reader's answer arrives. States with nothing in flight decline immediately, and PIN and
     * signature states switch to their canceled-by-app forms.
     */
    private fun reduce(state: ReaderState, action: Action.CancelTransaction): ReaderState {
        // Non-transaction states, and transactions with another id, are returned unchanged before
        // any branch runs, so a late cancel has no effect.
        if (state !is TransactionReaderStates) return state
        if (state.transaction.id != action.transactionId) return state
        val nextState: ReaderState = when (state) {
            is State.TransactionStarted -> {
                // The trailing true is showFailureMessage, so ShowPaymentCanceledMessage will
                // display the message. The WaitingForInstallment branch omits that argument.
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true
                )
            }
            is State.ShowingWaitingForInstallmentMessage ->
                State.ShowingWaitingForInstallmentMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.options,
                        state.message,
                        action.reason
                )
            is State.WaitingForInstallment -> State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    action.reason)
            is State.WaitingForGratuity ->
                State.CancelingGratuityRequest(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        action.reason)
            is State.ShowingGratuityErrorMessage ->
                State.ShowingGratuityErrorMessage(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.requestType,
                        state.error,
                        state.message,
                        action.reason)
            is State.GratuityErrorMessageShown ->
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true)
            is State.FetchDescriptorsBatch ->
                State.FetchDescriptorsCanceled(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason)
            is State.HasDescriptors ->
                State.TransactionDeclined(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        null,
                        action.reason,
                        true)
            is State.TransactionFetchingCardState ->
                State.TransactionFetchingCardState(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.command,
                        action.reason)
            is State.TransactionInitializing ->
                State.TransactionInitializing(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.descriptors,
                        state.context,
                        state.command,
                        action.reason)
            is State.TransactionInitialized ->
                State.TransactionCanceling(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason,
                        false)
            is State.TransactionMessageFromReader ->
                State.TransactionCanceling(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        action.reason,
                        false)
            is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.digits,
                    state.descriptors,
                    state.context
            )
            is State.OnlinePinEntrance ->
                State.OnlinePinEntranceCanceledByApp(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.digits,
                        state.transactionConfig)
            is State.SignatureCollecting ->
                State.SignatureCanceled(
                        state.info,
                        state.stats,
                        state.configuration,
                        state.transaction,
                        state.transactionConfig,
                        state.merchantInfo,
                        state.payload)
            else -> {
                // Other transaction states, such as the authorization and validation steps, ignore
                // the cancel.
                state
            }
        }
        return nextState
    }
    /**
     * From Configured or WaitingForAmount, mutate shows action.message and the display answer
     * gives Ready. A repeat while either switch is pending is ignored and does not resend.
     */
    private fun reduce(state: ReaderState, action: Action.SetReady): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToReady(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.WaitingForAmount -> State.SwitchingToReady(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * From Configured or Ready, mutate shows action.message and the display answer gives
     * WaitingForAmount. Pending switches ignore the request.
     */
    private fun reduce(state: ReaderState, action: Action.SetWaitingForAmount): ReaderState {
        return when (state) {
            is State.Configured -> State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.Ready -> State.SwitchingToWaitingForAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    action.message)
            is State.SwitchingToReady,
            is State.SwitchingToWaitingForAmount -> state
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * Accepted only after the transaction completed. FetchingBatteryStats reads the battery, then
     * FetchingCardPresenceStats reads card status, and the path ends back in Configured with the
     * stats gathered so far.
     */
    private fun reduce(state: ReaderState, action: Action.StopTransaction): ReaderState {
        return when (state) {
            is State.TransactionCompleted -> {
                State.FetchingBatteryStats(state.info,
                        state.configuration,
                        state.stats)
            }
            else -> {
                state.throwIfConnected(action)
            }
        }
    }
    /**
     * Completes from either end of the flow: thank-you shown or cancel message shown. A completion
     * arriving while disconnecting or disconnected is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.CompleteTransaction): ReaderState {
        return when (state) {
            is State.ThankYouMessageShown ->
                if (state.transaction.id == action.transactionId) {
                    State.TransactionCompleted(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction
                    )
                } else state
            is State.PaymentCanceledMessageShown -> {
                if (state.transaction.id == action.transactionId) {
                    State.TransactionCompleted(
                            state.info,
                            state.stats,
                            state.configuration,
                            state.transaction
                    )
                } else state
            }
            is State.Disconnecting,
            is State.Disconnected -> state
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * Updating can only start from Configured; a repeated request while switching is ignored. Any
     * other state goes to throwIfConnected.
     */
    private fun reduce(state: ReaderState, action: Action.SetUpdating): ReaderState {
        // mutate shows action.message on entering SwitchingToUpdating, and the display answer
        // moves to UpdateStarted.
        return when (state) {
            is State.Configured ->
                State.SwitchingToUpdating(
                        state.info,
                        state.stats,
                        state.configuration,
                        action.message
                )
            is State.SwitchingToUpdating -> state
            else -> state.throwIfConnected(action)
        }
    }
    /**
     * In-progress is set only while the status is still Preparing; a later call leaves the state
     * alone. The new status starts with no results, plus the commands and context from the
     * updater.
     */
    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> {
                    if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        val status = DatecsSoftwareUpdater.Status.InProgress(
                            listOf(), progress.commands, progress.context
                        )
                        DatecsReader.State.UpdateStarted(
                            state.info,
                            state.stats.copy(updateStatus = status),
                            state.configuration
                        )
                    } else {
                        state
                    }
                }
                else -> state.throwIfConnected(progress)
            }
            else -> state
        }
    }
    /**
     * Only UpdateStarted turns into UpdateFailed. Other update states ignore the failure, and
     * non-update states are left as they are.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                    state.info,
                    state.stats,
                    state.configuration,
                    failed.error
                )
                is UpdateReaderStates -> state
                else -> state.throwIfConnected(failed)
            }
            else -> state
        }
    }
    /**
     * From UpdateFailed, restart goes back to UpdateStarted with the same stats. From
     * UpdateStarted it rebuilds the same state only while the status is Preparing.
     */
    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return when (state) {
            is DatecsReader.State.UpdateStarted -> if (state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                DatecsReader.State.UpdateStarted(state.info, state.stats, state.configuration)
            } else {
                state
            }
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
                state.info,
                state.stats,
                state.configuration
            )
            else -> state
        }
    }
    /**
     * Enters UpdateBatch from UpdateStarted. From here each UpdateRunCommand sends one command.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                    state.info,
                    state.stats,
                    state.configuration
                )
                else -> state.throwIfConnected(batch)
            }
            else -> state
        }
    }
    /**
     * One command at a time: accepted only in UpdateBatch. The response returns to UpdateBatch, or
     * to a stored transaction, before the next command can run.
     */
    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                    state.info,
                    state.stats,
                    state.configuration,
                    command.command
                )
                else -> state.throwIfConnected(command)
            }
            else -> state
        }
    }
    /**
     * The reboot command is optional. With null, mutate sends nothing on entering UpdateRebooting.
     */
    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                    state.info,
                    state.stats,
                    state.configuration,
                    rebooting.command
                )
                else -> state.throwIfConnected(rebooting)
            }
            else -> state
        }
    }
    /**
     * After the reboot disconnect moved the reader to UpdateApplying, this reconnects. mutate
     * allows UpdateReconnecting only from UpdateApplying and sends Connect. TransportReady then
     * leads to Unknown, and device info is read again.
     */
    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        return when (state) {
            is ReaderState.Updating -> when (state) {
                is DatecsReader.State.UpdateApplying -> DatecsReader.State.UpdateReconnecting(
                    state.info,
                    state.stats,
                    state.configuration
                )
                else -> state.throwIfConnected(reconnect)
            }
            else -> state
        }
    }
    /**
     * A reboot that runs past its timeout ends the connection; any other state ignores the
     * timeout.
     */
    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        return when (state) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting
            else -> state
        }
    }
    /**
     * Resumes a transaction after a reader message. The transaction from the action replaces the
     * stored one, and the state returns to TransactionInitialized with descriptors and context
     * kept.
     */
    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState = when (state) {
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionInitialized(
            state.info,
            state.stats,
            state.configuration,
            transaction.transaction,
            state.descriptors,
            state.context
        )
        else -> state
    }
    /**
     * Sends to the transport the commands that belong to the transition from [oldState] to
     * [newState].
     */
    internal fun mutate(oldState: ReaderState, newState: ReaderState) {
        // Many branches return early when oldState is already the same state, so repeating a state
        // does not resend its command. The return exits mutate entirely.
        when (newState) {
            DatecsReader.State.AttachedToTransport -> {
                // Entering AttachedToTransport registers the observer. Reaching it from itself is
                // rejected by the assertion, which also prevents a second registration.
                if (oldState is DatecsReader.State.AttachedToTransport) throw AssertionError("The state transition is not allowed")
                transport.state.addObserver(transportObserver, loop)
            }
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> {
                // Connecting may only follow AttachedToTransport, and UpdateReconnecting only
                // UpdateApplying. Any other predecessor raises AssertionError before Connect is
                // sent.
                when (oldState) {
                    is DatecsReader.State.AttachedToTransport, is DatecsReader.State.UpdateApplying -> {
                    }
                    else -> throw AssertionError("The state transition is not allowed")
                }
                // The transport Connect carries the reader name and the peripheral. Its outcome
                // comes back through transportObserver as Ready or Disconnected.
                transport.command(ReaderV1Transport.Command.Connect(name, peripheral))
            }
            is DatecsReader.State.FetchingBatteryStats -> transport.command(ReaderV1Transport.Command.Send(toCroneCommand(ManagerReaderCommand.GetInfo, sequence.nextValue())))
            is DatecsReader.State.FetchingCardPresenceStats -> {
                // FetchingCardPresenceStats follows the GetInfo answer that FetchingBatteryStats
                // asked for. This card-status request lets onCardStatus finish at Configured.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS)
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToReady -> {
                if (oldState is DatecsReader.State.SwitchingToReady) return

                // Command 1281 shows newState.message; every display branch below builds it the
                // same way.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (oldState is DatecsReader.State.SwitchingToWaitingForAmount) return

                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                // This state only asks for card status. The init command it carries is sent later,
                // on entering TransactionInitializing.
                if (oldState is DatecsReader.State.TransactionFetchingCardState) return
                val command = CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // The display answer, handled in onDisplayText, moves this state to
                // ConfigurationStarted.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ConfigurationFailing -> {
                // The display answer moves this state to ConfigurationFailed with the stored
                // error.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SignatureCollecting -> {
                // The signature itself comes from the app as TransactionSignatureCollected, not
                // from the reader; only the message is displayed here.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.WaitingForGratuity -> {
                if (oldState is DatecsReader.State.WaitingForGratuity) return
                // Sends the command built when WaitingForGratuity was entered, with its sequence
                // number already set. The second Send argument is false, unlike the other sends.
                // The answer is handled by onCaptureGratuity.
                transport.command(ReaderV1Transport.Command.Send(newState.command, false))
            }
            is DatecsReader.State.CancelingGratuityRequest -> {
                if (oldState is DatecsReader.State.CancelingGratuityRequest) return
                // A bare command with a fixed code and a fresh sequence number. The reader's
                // gratuity answer in this state is handled by onCaptureGratuity, which declines
                // with the stored reason.
                val command = CommandBuilder(sequence.nextValue(), 0x0406).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (oldState is DatecsReader.State.ShowingGratuityErrorMessage) return
                // The display answer moves to GratuityErrorMessageShown, or declines if a cancel
                // was stored meanwhile.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (oldState is DatecsReader.State.ShowingWaitingForInstallmentMessage) return
                // The display answer moves to WaitingForInstallment, or declines if a cancel was
                // stored meanwhile.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.TransactionInitializing -> {
                if (oldState is DatecsReader.State.TransactionInitializing) return
                // newState.command already holds a built command and is sent without a new sequence
                // number.
                transport.command(ReaderV1Transport.Command.Send(newState.command))
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (oldState is DatecsReader.State.TransactionAuthBatchWaiting) return
                // Each batch command gets its sequence at send time. The transport reports this
                // command back as the request of the matching Response, which onOnlineAuthResponse
                // compares.
                transport.command(ReaderV1Transport.Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
            }
            is DatecsReader.State.TransactionAuthBatchDone -> when (oldState) {
                is DatecsReader.State.TransactionAuthBatch -> {
                    // Replays each event stored during the batch as a Response with no request. By
                    // then the state is TransactionAuthBatchDone, not a batch state, so the events
                    // go through the normal command dispatch. For example, a stored
                    // COMMAND_TRANSACTION_COMPLETED moves to TransactionValidating.
                    oldState.events.forEach {
                        this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(null, it))
                    }
                }
                is DatecsReader.State.TransactionAuthBatchStandby -> {
                    oldState.events.forEach {
                        this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(null, it))
                    }
                }
            }
            is DatecsReader.State.TransactionCanceling -> {
                if (oldState is DatecsReader.State.TransactionCanceling) return
                // The reader's cancel answer is handled by onTransactionCanceled, which moves to
                // TransactionCanceled.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.TransactionCanceled -> {
                // Acts only when leaving TransactionCanceling. A completion event that arrived
                // during the cancel was stored as completeEvent and is replayed.
                // onTransactionCompleted in TransactionCanceled then declines with the stored
                // reason.
                if (oldState !is DatecsReader.State.TransactionCanceling) return
                oldState.completeEvent?.let {
                    this@DatecsReaderV1.post(DatecsReaderV1.Action.Response(null, it))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                if (oldState is DatecsReader.State.PinEntranceCanceledByApp) return
                // A cancel sent during PIN entry. The reader's cancel answer returns to
                // PinEntrance in onTransactionCanceled, and digit events keep updating the
                // canceled state meanwhile.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                if (oldState is DatecsReader.State.OnlinePinEntranceCanceledByApp) return
                // The online PIN variant; the cancel answer returns to OnlinePinEntrance.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.WaitingCardStatus -> {
                if (oldState is DatecsReader.State.WaitingCardStatus) return
                // Card status for the removal check; onCardStatus moves to CardPresentStatus.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (oldState is DatecsReader.State.ShowingRemoveCardMessage) return
                // The manager's remove-card command is converted with a fresh sequence.
                // onDisplayText moves this state to RemoveCardMessageShown.
                transport.command(ReaderV1Transport.Command.Send(toCroneCommand(newState.command, sequence.nextValue())))
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // The display answer moves to ShowingApprovedMessage.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                // The display answer moves to PaymentCanceledMessageShown.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                // The display answer moves to ThankYouMessageShown.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                if (oldState is DatecsReader.State.SwitchingToUpdating) return
                // The display answer moves to UpdateStarted.
                val command = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                    .data(
                        buildDisplayTextPayload(
                            newState.message
                        )
                    )
                    .build()
                transport.command(ReaderV1Transport.Command.Send(command))
            }
            is DatecsReader.State.UpdateBatching -> {
                if (oldState is DatecsReader.State.UpdateBatching) return
                // Sends the single in-flight update command. onUpdateBatchResponse matches its
                // answer by sequence.
                transport.command(ReaderV1Transport.Command.Send(newState.command.toCroneCommand(sequence.nextValue())))
            }
            is DatecsReader.State.UpdateRebooting -> {
                if (oldState is DatecsReader.State.UpdateRebooting) return
                // Sends the reboot command stored by the UpdateSetRebooting reducer, if there is one.
                newState.command?.let { transport.command(ReaderV1Transport.Command.Send(it.toCroneCommand(sequence.nextValue()))) }
            }

            is ReaderState.Disconnecting -> transport.command(ReaderV1Transport.Command.Disconnect.INSTANCE)
            is ReaderState.Disconnected, is ReaderState.Invalid -> transport.state.removeObserver(
                transportObserver
            )
        }
    }
    /**
     * Handles the GetInfo answer. A nonzero status, or a missing serial or software version, makes
     * the reader Invalid. In Unknown it builds the reader info; in FetchingBatteryStats only the
     * battery state is taken. Other states ignore the answer.
     */
    private fun ReaderState.onDeviceInfo(command: CroneCommand): ReaderState = when (command.status) {
        0 -> {
            val deviceInfo = command.toDeviceInfo()
            val serial = deviceInfo.serial
            val software = deviceInfo.software
            if (serial != null && software != null) {
                when (this) {
                    is State.Unknown -> {
                        val readerCapabilities =
                            deviceInfo.capabilities ?: ReaderCapabilities(true, true, true, false)
                        val readerInfo = CardReaderInfo(
                            ReaderModel.DatecsV1, name, ReaderColor.Unknown, serial,
                            readerCapabilities, software
                        )
                        // NotConfigured is where ConfigurationStart is accepted.
                        State.NotConfigured(readerInfo)
                    }
                    is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                        info, configuration, stats.copy(
                            batteryState = deviceInfo.batteryState
                        )
                    )
                    else -> this
                }
            } else {
                State.Invalid
            }
        }
        else -> State.Invalid
    }
    /**
     * The charging flag is recorded only in Ready and WaitingForAmount; other states drop the
     * event.
     */
    private fun ReaderState.onChargeStateChanged(charging: Boolean): ReaderState = when (this) {
        is State.Ready -> State.Ready(info, stats.copy(charging = charging), configuration)
        is State.WaitingForAmount -> State.WaitingForAmount(info, stats.copy(charging = charging), configuration)
        else -> this
    }
    /**
     * The reader answers each display command. A nonzero status ends the connection from any
     * state. With status 0, each state that was showing a message moves to its shown successor,
     * and the two states with a stored failure decline instead.
     */
    private fun ReaderState.onDisplayText(command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (this) {
            is State.ConfigurationStarting -> State.ConfigurationStarted(info, configurationContext)
            is State.ConfigurationFailing -> State.ConfigurationFailed(info, error)
            is State.SwitchingToReady -> State.Ready(info, stats, configuration)
            is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(info, stats, configuration)
            is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                reason = reason
            )
            is State.DisplayApprovedMessage -> State.ShowingApprovedMessage(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            is State.ShowingThankYouMessage -> State.ThankYouMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            is State.SwitchingToUpdating -> State.UpdateStarted(info, stats, configuration)
            is State.ShowingGratuityErrorMessage -> failure?.let {
                // failure is the cancel reason that CancelTransaction stored while the message was
                // showing.
                State.TransactionDeclined(
                    info, stats, configuration, transaction, null, it
                )
            } ?: State.GratuityErrorMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                requestType = requestType, error = error
            )
            is State.ShowingWaitingForInstallmentMessage -> failure?.let {
                State.TransactionDeclined(
                    info, stats, configuration, transaction, null, it
                )
            } ?: State.WaitingForInstallment(
                info = info, stats = stats, configuration = configuration, transaction = transaction, options = options
            )
            is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                transactionConfig = transactionConfig, payload = payload
            )
            else -> this
        }
        else -> State.Disconnecting
    }
    /**
     * Only TransactionInitializing expects this answer; any other state throws. A nonzero status
     * gives TransactionInitializationFailed, which InitTransactionFailed later declines.
     */
    private fun ReaderState.onInitTransaction(command: CroneCommand): ReaderState = command.run {
        when (this@onInitTransaction) {
            is State.TransactionInitializing -> when (status) {
                // A cancel recorded during the card-status or init step (scheduledFailure) is
                // acted on now. The reader is asked to cancel with showFailureMessage false
                // instead of the transaction going on.
                0 -> scheduledFailure?.let {
                    State.TransactionCanceling(
                        info, stats, configuration, transaction, it, false
                    )
                } ?: State.TransactionInitialized(
                    info, stats, configuration, transaction, descriptors, context
                )
                else -> State.TransactionInitializationFailed(
                    info, stats, configuration, transaction
                )
            }
            else -> throw UnexpectedCommandError(this@onInitTransaction, command)
        }
    }
    /**
     * The cancel answer returns app-canceled PIN states to PIN entry and finishes
     * TransactionCanceling. Any other state throws.
     */
    private fun ReaderState.onTransactionCanceled(command: CroneCommand): ReaderState = when (this) {
        is State.PinEntranceCanceledByApp -> State.PinEntrance(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            digits = digits, descriptors = descriptors, context = context
        )
        is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntrance(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            digits = digits, transactionConfig = transactionConfig
        )
        is State.TransactionCanceling -> State.TransactionCanceled(
            info = info, stats = stats, configuration = configuration, transaction = transaction,
            reason = reason, showFailureMessage = showFailureMessage
        )
        else -> throw UnexpectedCommandError(this, command)
    }
    /**
     * Starting PIN entry resets digits to 0. From TransactionAuthBatchDone it starts online PIN
     * entry, keeping the transaction config. A nonzero status ends the connection.
     */
    private fun ReaderState.onPinEntranceStarted(command: CroneCommand): ReaderState = command.run {
        when (status) {
            0 -> when (this@onPinEntranceStarted) {
                is State.TransactionInitialized -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                is State.TransactionMessageFromReader -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                    info, stats, configuration, transaction, 0, transactionConfig
                )
                is State.PinEntrance -> State.PinEntrance(
                    info, stats, configuration, transaction, 0, descriptors, context
                )
                else -> throw UnexpectedCommandError(this@onPinEntranceStarted, command)
            }
            else -> State.Disconnecting
        }
    }
    /**
     * A digit event must have status 0 and exactly one payload byte, otherwise the connection
     * ends. The byte replaces digits in all four PIN states.
     */
    private fun ReaderState.onPinDigitEntered(command: CroneCommand): ReaderState = command.run {
        when {
            status != 0 || size != 1 -> State.Disconnecting
            else -> {
                // For example, a payload byte of 0x05 sets digits to 5.
                val value = get(0)
                when (this@onPinDigitEntered) {
                    is State.PinEntrance -> State.PinEntrance(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value.toInt(), descriptors = descriptors, context = context
                    )
                    is State.OnlinePinEntrance -> State.OnlinePinEntrance(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value.toInt(), transactionConfig = transactionConfig
                    )
                    is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value.toInt(), descriptors = descriptors, context = context
                    )
                    is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(
                        info = info, stats = stats, configuration = configuration, transaction = transaction,
                        digits = value.toInt(), transactionConfig = transactionConfig
                    )
                    else -> throw UnexpectedCommandError(this@onPinDigitEntered, command)
                }
            }
        }
    }
    /**
     * Reader-side cancel moves to the CanceledByReader forms. A later online-auth or completion
     * event then decides the outcome.
     */
    private fun ReaderState.onPinEntranceCanceled(command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (this) {
            is State.PinEntrance -> State.PinEntranceCanceledByReader(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                digits = digits, descriptors = descriptors, context = context
            )
            is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(
                info = info, stats = stats, configuration = configuration, transaction = transaction,
                digits = digits, transactionConfig = transactionConfig
            )
            is State.PinEntranceCanceledByApp -> this
            else -> this
        }
        else -> State.Disconnecting
    }
    // A response is only taken when it answers the last command sent, matched by sequence.
    private fun State.ConfigurationBatch.onConfigurationResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            // Example: sent command sequence 7 and response sequence 7 means the raw bytes are
            // appended. A response sequence of 6, or a null request from a replayed event, leaves
            // the batch unchanged.
            State.ConfigurationBatch(
                info, configurationContext, commands, results + command.rawData(), context
            )
        } else {
            this
        }
    /**
     * Same sequence rule as the configuration batch, collecting raw answers for the
     * update-descriptor fetch.
     */
    private fun State.FetchUpdateDescriptorsBatch.onFetchUpdateDescriptorsResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            State.FetchUpdateDescriptorsBatch(
                info, configuration, commands, results + command.rawData(), context
            )
        } else {
            this
        }
    /**
     * Records the answer to the in-flight update command and leaves UpdateBatching, so the next
     * command can be run.
     */
    private fun State.UpdateBatching.onUpdateBatchResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            // The status must already be InProgress, as set by UpdateSetInProgress; any other
            // status throws AssertionError.
            when (val status = stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    val stats = stats.copy(
                        updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                            status.results + command.rawData(), status.commands, status.context
                        )
                    )
                    // transaction is set when StartTransaction arrived during this command. The
                    // update results stay in stats while the transaction proceeds.
                    if (transaction != null) {
                        State.TransactionStarted(
                            info, stats, configuration, transaction
                        )
                    } else {
                        State.UpdateBatch(info, stats, configuration)
                    }
                }
                else -> throw AssertionError(
                    "Not expected update state [$status] for current state [$this]"
                )
            }
        } else {
            this
        }
    /**
     * A matching response grows the results of a running fetch, or declines a canceled one with
     * its stored reason.
     */
    private fun DatecsDescriptorsFetcherStates.onFetchDescriptorsResponse(
        previous: CroneCommand?,
        command: CroneCommand
    ): ReaderState =
        if (previous != null && previous.sequence == command.sequence) {
            when (this) {
                is State.FetchDescriptorsBatch -> State.FetchDescriptorsBatch(
                    info, stats, configuration, transaction, commands, results + command.rawData()
                )
                is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
                    info, stats, configuration, transaction, null, reason
                )
                else -> this
            }
        } else {
            this
        }
    /**
     * The reader reports that online authorization is needed. An invalid answer or a nonzero
     * status ends the connection. From the initialized, message or PIN states, the payment method
     * and raw data go into TransactionConfirmedByReader. During a cancel the event is ignored.
     */
    private fun ReaderState.onOnlineAuthRequired(command: CroneCommand): ReaderState {
        if (!command.isValid() || command.status != 0x00) {
            return DatecsReader.State.Disconnecting
        }
        return when (this) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionCanceling -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }
    /**
     * With no command pending, every reader message counts as an event. It is appended to events
     * and the state becomes Standby, which accepts the next RunCommand or BatchDone just like
     * TransactionAuthBatch.
     */
    private fun DatecsReader.State.TransactionAuthBatch.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = info,
        stats = stats,
        configuration = configuration,
        transaction = transaction,
        transactionConfig = transactionConfig,
        commands = commands,
        results = results,
        events = events + response
    )
    /**
     * Standby keeps appending events until the authorizer runs a command or ends the batch.
     */
    private fun DatecsReader.State.TransactionAuthBatchStandby.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = info,
        stats = stats,
        configuration = configuration,
        transaction = transaction,
        transactionConfig = transactionConfig,
        commands = commands,
        results = results,
        events = events + response
    )
    /**
     * Example: while waiting on sequence 12, an event with sequence 9 is appended to events and
     * the wait continues. The answer with sequence 12 then appends its raw data to results and
     * returns to TransactionAuthBatch.
     */
    private fun DatecsReader.State.TransactionAuthBatchWaiting.onOnlineAuthResponse(
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        // A response with the awaited command's sequence completes the wait; anything else is kept as an event
        if (command?.sequence == response.sequence) {
            DatecsReader.State.TransactionAuthBatch(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results + response.rawData(),
                events = events
            )
        } else {
            DatecsReader.State.TransactionAuthBatchWaiting(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results,
                events = events + response,
                command = this.command
            )
        }
    /**
     * Handles the reader's transaction-completed event. Before authorization the transaction is
     * marked canceled and passed to validation through TransactionCanceledByReader. Initialized
     * and message states pass PaymentMethod.Chip to toPaymentMethod, while PIN states call it
     * without an argument. After online PIN or the auth batch it goes straight to
     * TransactionValidating. During a cancel the event is stored, and afterwards it declines.
     */
    private fun ReaderState.onTransactionCompleted(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(PaymentMethod.Chip),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(PaymentMethod.Chip),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionCanceledByReader(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    descriptors,
                    command.toPaymentMethod(),
                    listOf(command.rawData()),
                    context
                )
            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.TransactionAuthBatchDone ->
                DatecsReader.State.TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.TransactionCanceling ->
                DatecsReader.State.TransactionCanceling(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason,
                    showFailureMessage,
                    command
                )
            is DatecsReader.State.TransactionCanceled ->
                DatecsReader.State.TransactionDeclined(
                    info,
                    stats,
                    configuration,
                    transaction,
                    null,
                    reason,
                    showFailureMessage
                )

            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated -> this
            is DatecsReader.State.TransactionAuthRequired -> {
                // In TransactionAuthRequired a status-0 completion throws. A nonzero status moves
                // to TransactionAuthCanceled, keeping the command whose raw data the next
                // TransactionAuthorizerBatch turns into validation data.
                if (command.status == 0)
                    throw UnexpectedCommandError(this, command)
                DatecsReader.State.TransactionAuthCanceled(
                    info,
                    stats,
                    configuration,
                    transaction.markCanceled(),
                    transactionConfig,
                    command
                )
            }
            else -> throw UnexpectedCommandError(this, command)
        }
    }
    /**
     * The raw online PIN result becomes the authorization input. After a reader-side cancel,
     * isAuthTimeout is set. Validation states ignore the event.
     */
    private fun ReaderState.onOnlinePinCompleted(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionAuthRequired(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData())
                )
            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    listOf(command.rawData()),
                    isAuthTimeout = true
                )
            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }
    /**
     * A card-status answer must have status 0 and one payload byte, otherwise the connection ends.
     * The answer completes the stats refresh (Configured), the removal check (CardPresentStatus)
     * or the step before init (TransactionInitializing, carrying the stored command and
     * scheduledFailure).
     */
    private fun ReaderState.onCardStatus(command: CroneCommand): ReaderState {
        if (command.status != 0x00 || command.size != 1) {
            return DatecsReader.State.Disconnecting
        }
        val status = command[0]
        // Example: byte 0x01 gives CardInserted, while 0x00 or any other value gives NotPresented.
        val cardPresence = if (status == 0x01.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented
        return when (this) {
            is DatecsReader.State.WaitingCardStatus ->
                DatecsReader.State.CardPresentStatus(
                    info,
                    stats.copy(cardPresence),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.FetchingCardPresenceStats ->
                DatecsReader.State.Configured(
                    info,
                    stats.copy(cardPresence),
                    configuration
                )
            is DatecsReader.State.TransactionFetchingCardState ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(cardPresence),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    this.command,
                    scheduledFailure
                )
            is DatecsReader.State.Disconnecting -> this
            else -> throw UnexpectedCommandError(this, command)
        }
    }
    /**
     * Card presence is updated in the idle and initializing states. Other states, including the
     * batch and PIN states, ignore it.
     */
    private fun ReaderState.onCardPresented(presence: CardPresenceState): ReaderState {
        return when (this) {
            is DatecsReader.State.Ready ->
                DatecsReader.State.Ready(
                    info,
                    stats.copy(presence),
                    configuration
                )
            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info,
                    stats.copy(presence),
                    configuration
                )
            is DatecsReader.State.TransactionInitializing ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    command,
                    scheduledFailure
                )
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionInitialized(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    descriptors,
                    context
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionMessageFromReader(
                    info,
                    stats.copy(presence),
                    configuration,
                    transaction,
                    message,
                    descriptors,
                    context
                )
            else -> this
        }
    }
    /**
     * Only WaitingForGratuity turns the answer into GratuityProvided, and CancelingGratuityRequest
     * declines with its stored reason. Other states ignore it.
     */
    private fun ReaderState.onCaptureGratuity(command: CroneCommand): ReaderState {
        if (this is DatecsReader.State.WaitingForGratuity) {
            // The amount is decoded only on status 0. For example, a GRATUITY_ERROR_TIMEOUT answer
            // gives gratuity 0 with status Timeout.
            val gratuity = if (command.status == 0) command.toGratuityAmount() else 0L
            val status = when (command.status) {
                0 -> GratuityManager.GratuityStatus.Ok
                GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
                GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled
                else -> GratuityManager.GratuityStatus.GeneralError
            }
            return DatecsReader.State.GratuityProvided(
                info,
                stats,
                configuration,
                transaction,
                requestType,
                gratuity,
                status
            )
        } else if (this is DatecsReader.State.CancelingGratuityRequest) {
            return DatecsReader.State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                null,
                reason
            )
        }
        return this
    }
    /**
     * Marks the card as not presented in the listed states, keeping each state's other data. Other
     * states ignore the event.
     */
    private fun ReaderState.onCardRemoved(command: CroneCommand): ReaderState {
        return when (this) {
            is DatecsReader.State.CardPresentStatus ->
                DatecsReader.State.CardPresentStatus(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.Ready ->
                DatecsReader.State.Ready(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration
                )
            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration
                )
            is DatecsReader.State.TransactionInitializing ->
                DatecsReader.State.TransactionInitializing(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    descriptors,
                    context,
                    this.command,
                    scheduledFailure
                )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                    this.command
                )
            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    transactionConfig,
                    payload
                )
            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionMessageFromReader(
                    info,
                    stats.copy(CardPresenceState.NotPresented),
                    configuration,
                    transaction,
                    message,
                    descriptors,
                    context
                )
            else -> this
        }
    }
    // State Machine
    sealed class Action {
        internal object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        internal object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * request is the command the transport reports having sent, or null when mutate replays a
         * stored event. toString leaves out both commands, so the transition log shows only the
         * action name.
         */
        internal class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString(): String = "Response"
        }

        /**
         * Wraps an app command with no dedicated action. Its reducer may send it to the reader,
         * but the state never changes.
         */
        internal class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        internal object CommandTimeout: Action() {
            override fun toString(): String = "CommandTimeout"
        }

        internal object CommandNotSent: Action() {
            override fun toString(): String = "CommandNotSent"
        }

        internal object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        internal object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        internal object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        internal class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        internal class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        /**
         * result is what the configurator computed, and it becomes the results of
         * ConfigurationResult.
         */
        internal class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        internal class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        internal class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        internal class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        internal object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        /**
         * The parameters are context then commands, the reverse of ConfigurationBatch.
         */
        internal class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        internal class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        /**
         * Unlike most actions, toString includes the error, so it appears in the transition log.
         */
        internal class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        internal class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        internal class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        internal class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        internal class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        internal class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        internal class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        internal class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * command is a builder; reduce turns it into a CroneCommand with a fresh sequence number.
         */
        internal class RequestGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        internal class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[${id}]"
        }

        internal class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[${id}]"
        }

        internal class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        internal class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        internal class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[${id}]"
        }

        internal class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String): Action() {
            override fun toString(): String = "WaitForInstallment[${id}]"
        }

        internal class FailInstallment(val id: UUID, val reason: TransactionFailureReason): Action() {
            override fun toString(): String = "FailInstallment[${id}]"
        }

        /**
         * The builder is turned into the init command when TransactionFetchingCardState is
         * entered.
         */
        internal class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        internal class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        internal class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>): Action() {
            override fun toString(): String = "RequestAuth[${id}]"
        }

        internal class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>): Action() {
            override fun toString(): String = "RequestValidation[${id}]"
        }

        internal class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }
    
        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(val id: UUID, val message: String, val merchantInfo: MerchantInfo, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureUploaded(val id: UUID, val cardPaymentUUID: String) : Action() {
            override fun toString(): String = "TransactionSignatureUploaded[$id]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        /**
         * A null command means nothing is sent on entering UpdateRebooting.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder?) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
}
    /**
     * With status 0, the initialized and message states show the insert-card message. A nonzero
     * status, or any other state, leaves the state unchanged.
     */
    private fun onTryOtherInterface(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> when (state) {
            is DatecsReader.State.TransactionInitialized -> {
                if (command.status != 0) state
                else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                if (command.status != 0) state
                else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.InsertCard, state.descriptors, state.context)
            }
            else -> state
        }
        else -> state
    }
    /**
     * Acts only in TransactionInitialized; the message states are not moved again.
     */
    private fun onTryOtherCard(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> {
            when (state) {
                is DatecsReader.State.TransactionInitialized -> {
                    if (command.status != 0) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.UseAnotherCard, state.descriptors, state.context)
                }
                else -> state
            }
        }
        else -> state
    }
    /**
     * Switches to the on-device CVM message from TransactionInitialized. From a message state it
     * switches only if the message shown is a different one.
     */
    private fun onDeviceCvmRequired(state: ReaderState, command: CroneCommand): ReaderState = when(state) {
        is DatecsReader.State -> {
            when (state) {
                is DatecsReader.State.TransactionInitialized -> {
                    if (command.status != 0) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                }
                is DatecsReader.State.TransactionMessageFromReader -> {
                    // A repeat of the same message, or a nonzero status, keeps the state
                    // unchanged.
                    if (command.status != 0 || state.message == TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) state
                    else DatecsReader.State.TransactionMessageFromReader(state.info, state.stats, state.configuration, state.transaction, TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired, state.descriptors, state.context)
                }
                else -> state
            }
        }
        else -> state
    }
    
    private inline fun<reified T: ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        return when (state) {
            is T -> doSend(command)
            else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }
    /**
     * Takes the next sequence number and sends the command's reader form in one step. Its answer
     * comes back later as a Response.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderV1Transport.Command.Send(toCroneCommand(command, sequence.nextValue())))
    }
    /**
     * An unsupported action throws only while connected. In the four connecting or disconnected
     * states it is ignored and the state is returned.
     */
    private fun ReaderState.throwIfConnected(action: Action): ReaderState {
        if(isConnected())
            throw ActionNotSupportedError(this, action)
        else
            return this
    }
    /**
     * Connected means any state other than Disconnecting, Disconnected, AttachedToTransport or
     * Connecting, so all configuration, transaction and update states count as connected.
     */
    private fun ReaderState.isConnected() = this !is DatecsReader.State.Disconnecting
            && this !is DatecsReader.State.Disconnected
            && this !is DatecsReader.State.AttachedToTransport
            && this !is DatecsReader.State.Connecting
}
