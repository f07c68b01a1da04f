/*
 * Runs one Miura card reader as a single state machine over a MiuraTransport. Reader commands from
 * command() and transport states from transportObserver both become Action objects, and action()
 * folds each one into the current ReaderState through reduce, inside the _state update. Replies
 * from the reader arrive as Action.Response and are routed by the current state to an onResponse
 * overload that reads their TLV payload. mutate, handed to the state holder, sends what each newly
 * entered state needs and attaches or detaches the observer. The flow runs from connecting,
 * through hardware and key checks, key injection and configuration, to Ready, and then through
 * card reading, authorization, validation, messages and completion.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.Command
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.PaymentCanceledMessageCommand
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
import com.zalsavel.payments.android.payment.vendors.miura.MiuraDescriptorsFetcher
import com.zalsavel.payments.android.payment.vendors.miura.MiuraPinEntranceManager
import com.zalsavel.payments.android.readers.TlvReader
import com.zalsavel.payments.android.readers.TlvTag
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
import com.zalsavel.payments.android.readers.create
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.Response
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.miura.command.toMiuraContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.toRequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.KeyInjectionConfig
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * One instance serves one peripheral. name and peripheral go into the transport Connect command,
 * and name also goes into the CardReaderInfo built from the device info reply. loop is given to
 * the transport observer when it is registered and runs the actions that mutate posts or
 * schedules. transport carries every command sent to the reader, whether it comes from mutate or
 * from one of the few reducers that send directly.
 */
internal class MiuraReaderImpl(private val peripheral: Peripheral,
                      private val name: String,
                      private val loop: EventsLoop,
                      private val transport: MiuraTransport) : MiuraReader {
    /**
     * Logger obtained by indexing with the peripheral address. Every transition applied by
     * action(), every command dropped by reduce(Request) and every TLV read error goes through it.
     */
    private val logger = MiuraReaderImplKt.getMiuraReader(Log)[peripheral.address]

    /**
     * Tag given to loop.schedule for the abort timeout that starts on entering
     * TransactionWaitingAbort. It embeds the peripheral address, so readers on different
     * peripherals use different tags.
     */
    private val waitingAbortTag = "miura_waiting_abort ${peripheral.address}"
    /**
     * The holder starts in MiuraReader.State.Initial, and Connect is the action that leaves it
     * toward AttachedToTransport. mutate is handed to the holder and takes the previous and the
     * next state, and nearly every send that follows a state change is made there.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(MiuraReader.State.Initial, ::mutate)
    /**
     * Exposes the same holder, typed as the read-only State.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderState> = _state
    // Routes every reader command to the matching action; unknown commands become a generic request
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: ${command::class.java.simpleName}")
        // Each branch only copies the command's fields into an Action, and no state is read here.
        // The names do not always line up: DoSoftReset becomes TransactionFetchSoftwareInfo,
        // TransactionAuthorizerReaderCommand.Batch becomes CheckOnlinePin, and
        // MiuraPinEntranceManager's RunOnlineAuth becomes TransactionAuthorizerBatch. Commands
        // without a branch, such as MiuraReader.Command.GetHardwareInfo,
        // ManagerReaderCommand.GetInfo and ReaderConfigurator.Command.BatchCommand, fall to the
        // else branch and are handled by reduce(Request).
        return when (command) {
            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))

            is MiuraKeyInjector.Command.FetchKeyState -> action(Action.FetchKeyStatus)
            is MiuraKeyInjector.Command.SetKeyIsUpToDate -> action(Action.SetKeyIsValid)
            is MiuraKeyInjector.Command.StartKeyInjection -> action(Action.StartKeyInjection(command.message, command.config))
            is MiuraKeyInjector.Command.Batch -> action(Action.SetKeyInjectionBatch(command.commands, command.config))
            is MiuraKeyInjector.Command.BatchCommand -> action(Action.RunKeyInjectionCommand(command.command))
            is MiuraKeyInjector.Command.BatchResult -> action(Action.SetKeyInjectionBatchResult(command.results, command.config))
            is MiuraKeyInjector.Command.SetFailed -> action(Action.SetInjectionFailed(command.error))

            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(Action.FinishConfiguration(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)

            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Cancel -> action(Action.CancelTransaction(command.id, command.reason))

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))

            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))


            is MiuraDescriptorsFetcher.Commands.RequestCard -> action(Action.RequestCard(command.transactionId, command.command, command.noResponse))
            is MiuraDescriptorsFetcher.Commands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.transactionId, command.descriptors))
            is MiuraDescriptorsFetcher.Commands.WaitForCard -> action(Action.WaitForCard(command.transactionId))
            is MiuraDescriptorsFetcher.Commands.Failed -> action(Action.FailDescriptorsFetching(command.transactionId, command.reason))
            is MiuraDescriptorsFetcher.Commands.Timeout -> action(Action.RequestCardTimeout(command.transactionId, command.reason))

            is MiuraTransactionInitializer.Command.ShowReadingCardMessage -> action(Action.ShowReadingCardMessage(command.transactionId, command.message, command.cardEvent))
            is MiuraTransactionInitializer.Command.DoSoftReset -> action(Action.TransactionFetchSoftwareInfo(command.transactionId, command.events))
            is MiuraTransactionInitializer.Command.FetchInfo -> action(Action.TransactionFetchHardwareInfo(command.transactionId, command.events))
            is MiuraTransactionInitializer.Command.FetchBatteryState -> action(Action.TransactionFetchBatteryInfo(command.transactionId, command.events))
            is MiuraTransactionInitializer.Command.StartEmvTransaction -> action(Action.EmvTransactionStart(command.transactionId,
                    command.message,
                    command.command,
                    command.events,
                    command.transactionConfig))
            is MiuraTransactionInitializer.Command.StartSwipeTransaction -> action(Action.StartSwipeTransaction(command.transactionId,
                    command.command,
                    command.config))
            is MiuraTransactionInitializer.Command.AuthRequired -> action(Action.ShowAuthMessage(command.transactionId,
                    command.message,
                    command.config,
                    command.responses))
            is MiuraTransactionInitializer.Command.SkipOnlineAuth -> action(Action.SkipOnlineAuth(command.id, command.config, command.payload))
            is MiuraTransactionInitializer.Command.Failed -> action(Action.TransactionInitFail(command.transactionId, command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason))
            is TransactionAuthorizerReaderCommand.Batch -> action(Action.CheckOnlinePin(command.id, command.commands, command.transactionConfig))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is MiuraPinEntranceManager.Command.RunOnlineAuth -> action(Action.TransactionAuthorizerBatch(command.transactionId, command.commands, command.config))
            is MiuraPinEntranceManager.Command.RunOnlinePinCommand -> action(Action.RunOnlinePinCommand(command.transactionId, command.command, command.responses))
            is MiuraPinEntranceManager.Command.OnlinePinDone -> action(Action.OnlinePinDone(command.transactionId, command.responses))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction))

            is TransactionReaderCommands.RequireSignature -> action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))
            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))

            is TransactionSignatureCollectorReaderCommand.SetUploaded -> action(Action.TransactionSignatureUploaded(command.transactionId, command.cardPaymentUUID))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command.transactionId, command.message))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))

            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))

            else -> !action(Action.Request(command))
        }
    }
    /**
     * mutate registers this observer on transport.state, with loop, when AttachedToTransport is
     * entered, and removes it when a disconnected or invalid state is entered. While it is not
     * registered, transport state changes produce no actions.
     */
    private val transportObserver = object : StateObserver<MiuraTransport.State> {
        override fun onNext(state: MiuraTransport.State) {
            logger.d("New transport state: ${state::class.java.simpleName}")
            // Each transport state becomes exactly one Action. Timeout and NotSent both lead to
            // Disconnecting unless the reader is already disconnected. Received carries both the
            // sent command and the raw ResponseContainer. Transport states not listed here are
            // ignored.
            when (state) {
                is MiuraTransport.State.Ready -> action(Action.TransportReady)
                is MiuraTransport.State.Disconnected -> action(Action.TransportDisconnected)
                is MiuraTransport.State.Received -> action(Action.Response(state.command, state.response))
                is MiuraTransport.State.Invalid -> action(Action.InvalidTransport)
                is MiuraTransport.State.Timeout -> action(Action.CommandTimeout)
                is MiuraTransport.State.NotSent -> action(Action.CommandNotSent)
                else -> Unit
            }
        }
    }
    /**
     * This is the single entry point for state changes. command(), transportObserver, the
     * WaitForCard that mutate posts and the WaitingAbortTimeout that mutate schedules all arrive
     * here. reduce runs inside the update lambda on the previous state, and the log line records
     * the previous state, the next state and the action's toString.
     */
    private fun action(action: Action): Boolean {
        return _state.update { previous ->
            val current = reduce(previous, action)
            logger.d("State: $previous -> $current. Action: $action")
            current
        }
    }
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ComplexMethod")
    internal fun reduce(state: ReaderState, action: Action): ReaderState {
        // Dispatches by Action subtype. Smart casting picks the matching reduce overload, or
        // reduceTransaction for the start, cancel, card-request, gratuity and installment actions.
        // This when is an expression over a sealed class, so a new Action subclass does not
        // compile until it gets a branch here.
        return when (action) {
            is Action.Connect -> reduce(state, action)
            is Action.Disconnect -> reduce(state, action)
            is Action.TransportReady -> reduce(state, action)
            is Action.TransportDisconnected -> reduce(state, action)
            is Action.CommandTimeout -> reduce(state, action)
            is Action.CommandNotSent -> reduce(state, action)
            is Action.Request -> reduce(state, action)
            is Action.Response -> reduce(state, action)
            is Action.InvalidTransport -> reduce(state, action)

            // KeyInjection
            is Action.FetchKeyStatus -> reduce(state, action)
            is Action.StartKeyInjection -> reduce(state, action)
            is Action.SetKeyInjectionBatch -> reduce(state, action)
            is Action.RunKeyInjectionCommand -> reduce(state, action)
            is Action.SetKeyInjectionBatchResult -> reduce(state, action)
            is Action.SetKeyIsValid -> reduce(state, action)
            is Action.SetInjectionFailed -> reduce(state, action)

            // Configuration
            is Action.ConfigurationBatch -> reduce(state, action)
            is Action.SetNotConfiguredState -> reduce(state, action)
            is Action.ConfigurationBatchResult -> reduce(state, action)
            is Action.FinishConfiguration -> reduce(state, action)
            is Action.ConfigurationStart -> reduce(state, action)
            is Action.ConfigurationDone -> reduce(state, action)
            is Action.ConfigurationFailed -> reduce(state, action)
            is Action.SetReady -> reduce(state, action)

            // * -> StartingTransaction
            is Action.SetWaitingForAmount -> reduceTransaction(state, action)
            is Action.StartTransaction -> reduceTransaction(state, action)
            is Action.CancelTransaction -> reduceTransaction(state, action)
            is Action.TransactionApproved -> reduceTransaction(state, action)

            // StartingTransaction
            is Action.RequestCard -> reduceTransaction(state, action)
            is Action.RequestCardTimeout -> reduceTransaction(state, action)
            is Action.WaitForCard -> reduceTransaction(state, action)
            is Action.SetHasDescriptors -> reduceTransaction(state, action)
            is Action.FailDescriptorsFetching -> reduceTransaction(state, action)
            is Action.ShowReadingCardMessage -> reduce(state, action)
            is Action.SetGratuityValue -> reduceTransaction(state, action)
            is Action.FailInstallment -> reduceTransaction(state, action)
            is Action.WaitForInstallment -> reduceTransaction(state, action)
            is Action.SelectInstallment -> reduceTransaction(state, action)

            // * -> TransactionRunning
            is Action.SetFinalAmount -> reduceTransaction(state, action)
            is Action.TransactionFetchSoftwareInfo -> reduce(state, action)
            is Action.TransactionFetchHardwareInfo -> reduce(state, action)
            is Action.TransactionFetchBatteryInfo -> reduce(state, action)
            is Action.EmvTransactionStart -> reduce(state, action)
            is Action.StartSwipeTransaction -> reduce(state, action)

            // TransactionRunning
            is Action.TransactionInitFail -> reduce(state, action)
            is Action.ShowAuthMessage -> reduce(state, action)
            is Action.SkipOnlineAuth -> reduce(state, action)
            is Action.TransactionAuthorizerFailed -> reduce(state, action)
            is Action.TransactionAuthorizerBatch -> reduce(state, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(state, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(state, action)
            is Action.WaitingAbortTimeout -> reduce(state, action)
            is Action.CheckOnlinePin -> reduce(state, action)
            is Action.RunOnlinePinCommand -> reduce(state, action)
            is Action.OnlinePinDone -> reduce(state, action)

            is Action.SetTransactionValidated -> reduce(state, action)
            is Action.TransactionValidationRestart -> reduce(state, action)
            is Action.SetValidationFailed -> reduce(state, action)

            is Action.TransactionRequireSignature -> reduce(state, action)
            is Action.TransactionSignatureCollected -> reduce(state, action)
            is Action.TransactionSignatureUploaded -> reduce(state, action)
            is Action.TransactionSignatureFailed -> reduce(state, action)

            // TransactionFinished
            is Action.ShowApprovedMessage -> reduce(state, action)
            is Action.SetApprovedMessageShown -> reduce(state, action)
            is Action.GetCardStatus -> reduce(state, action)
            is Action.ShowRemoveCardMessage -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.ShowThankYouMessage -> reduce(state, action)
            is Action.ShowPaymentCanceledMessage -> reduce(state, action)
            is Action.CompleteTransaction -> reduce(state, action)

            // ->StopTransaction()
            is Action.StopTransaction -> reduce(state, action)
        }
    }
    /**
     * The connection starts only from Initial or Disconnected. Entering AttachedToTransport makes
     * mutate register transportObserver. In any other state, including a connection already under
     * way, the action is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.Connect): ReaderState {
        return if (state is ReaderState.Initial ||
            state is ReaderState.Disconnected
        ) {
            MiuraReader.State.AttachedToTransport
        } else {
            state
        }
    }
    /**
     * Only Connecting reacts: the transport being ready moves the reader to UnknownHardware, and
     * mutate sends GetHardwareInfo when that state is entered. A ready report in any other state
     * is ignored.
     */
    private fun reduce(state: ReaderState, action: Action.TransportReady): ReaderState {
        return if (state == MiuraReader.State.Connecting) {
            MiuraReader.State.UnknownHardware
        } else {
            state
        }
    }

    // region Key injection
    private fun reduce(
        state: ReaderState,
        action: Action.FetchKeyStatus
    ): ReaderState = when (state) {
        is MiuraReader.State.NoKeyInjected -> {
            // The key status is fetched from NoKeyInjected, which follows the device info reply,
            // or again after a failed injection. mutate sends the FetchKeyState query on entry,
            // and KeyStatusMapper reads the reply. Other states throw unless the reader is
            // disconnected or connecting.
            MiuraReader.State.FetchingKeyStatus(
                state.info
            )
        }
        is MiuraReader.State.KeyInjectionFailed -> {
            MiuraReader.State.FetchingKeyStatus(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    /**
     * Marking the key as valid leads to NotConfigured, the only state from which
     * ConfigurationStart proceeds. It is accepted after the key state has been read or after an
     * injection batch result.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyIsValid
    ): ReaderState = when (state) {
        is MiuraReader.State.InjectedKeyState -> {
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    /**
     * Injection starts only from InjectedKeyState. The message is wrapped as a DisplayText
     * container and stored in the state, and mutate sends it on entry. A successful solicited
     * reply moves to KeyInjectionStarted, and a failed one moves to Disconnecting.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.StartKeyInjection
    ): ReaderState = when (state) {
        is MiuraReader.State.InjectedKeyState -> {
            MiuraReader.State.KeyInjectionStarting(
                state.info,
                action.config, MiuraReader.Command.DisplayText(action.message).toMiuraContainer()
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyInjectionBatch
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionStarted -> {
            // Each batch starts with an empty result list. The loop runs as follows: the batch is
            // set, then each command goes through RunKeyInjectionCommand into
            // WaitingKeyInjectionCommand, and its reply is appended back in KeyInjectionBatch.
            // SetKeyInjectionBatchResult then ends the batch, and another batch, SetKeyIsValid or
            // SetInjectionFailed follows.
            MiuraReader.State.KeyInjectionBatch(
                state.info,
                action.config,
                action.commands,
                emptyList()
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            // Continue
            MiuraReader.State.KeyInjectionBatch(
                state.info,
                action.config,
                action.commands,
                emptyList()
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.RunKeyInjectionCommand
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionBatch -> {
            // Only one command may be in flight. A second RunKeyInjectionCommand arriving while
            // the state is WaitingKeyInjectionCommand throws unless the reader is disconnected.
            // The builder is built and repacked by RequestContainer.repackFromBackendCommand, and
            // mutate sends that container on entry. The commands and results are carried along so
            // that the reply can be appended.
            MiuraReader.State.WaitingKeyInjectionCommand(
                state.info,
                state.config,
                state.commands,
                state.results,
                RequestContainer.repackFromBackendCommand(action.command.build())
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.SetKeyInjectionBatchResult
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionBatch -> {
            // The results reported by the injector are stored as given. The replies collected in
            // KeyInjectionBatch are not carried into this state. A result that arrives while a
            // command is still waiting throws unless the reader is disconnected.
            MiuraReader.State.KeyInjectionBatchResult(
                state.info,
                action.config,
                action.results
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.SetInjectionFailed
    ): ReaderState = when (state) {
        is MiuraReader.State.KeyInjectionStarted -> {
            // A failure is accepted right after the start reply or after a batch result. Only the
            // device info and the error are kept, and FetchKeyStatus can start over from
            // KeyInjectionFailed.
            MiuraReader.State.KeyInjectionFailed(
                state.info,
                action.error
            )
        }
        is MiuraReader.State.KeyInjectionBatchResult -> {
            MiuraReader.State.KeyInjectionFailed(
                state.info,
                action.error
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }

    // endregion
    private fun reduce(
        state: ReaderState,
        action: Action.TransportDisconnected
    ): ReaderState {
        // A disconnect report while the state is AttachedToTransport is what starts the
        // connection: the reader moves to Connecting, and mutate then sends the transport Connect
        // command. In any other state it ends in Disconnected. This includes Connecting, where the
        // report follows a failed connect, and any state in the middle of a transaction.
        return when (state) {
            MiuraReader.State.AttachedToTransport -> {
                MiuraReader.State.Connecting
            }
            else -> MiuraReader.State.Disconnected
        }
    }
    private fun reduce(
        state: ReaderState,
        action: Action.Disconnect
    ): ReaderState {
        // States of type ReaderState.Disconnected or ReaderState.Disconnecting are kept as they
        // are. Every other state, Initial included, goes to Disconnecting, where mutate sends the
        // transport Disconnect command.
        return when (state) {
            is ReaderState.Disconnected,
            is ReaderState.Disconnecting -> state
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }
    private fun reduce(
        state: ReaderState,
        action: Action.CommandTimeout
    ): ReaderState {
        // A command timeout ends the session. Every state except ReaderState.Disconnected goes to
        // Disconnecting. Disconnecting itself is included, and its mutate branch has no guard on
        // the previous state, so the transport Disconnect is sent again.
        return when (state) {
            is ReaderState.Disconnected -> {
                state
            }
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }
    private fun reduce(
        state: ReaderState,
        action: Action.CommandNotSent
    ): ReaderState {
        // The rule is the same as for a timeout: a command the transport could not send ends the
        // session unless the reader is already disconnected.
        return when (state) {
            is ReaderState.Disconnected -> {
                state
            }
            else -> {
                MiuraReader.State.Disconnecting
            }
        }
    }

    // region Configuration
    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationBatch
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationStarted -> {
            // A configuration batch may start after the start reply or after the previous batch
            // result. configurationContext is kept from the state, action.context is the batch's
            // own String label, and the results start empty. In other states the action is ignored
            // rather than thrown. reduce(Request) then sends each BatchCommand, and
            // onResponse(ConfigurationBatch) appends its reply.
            MiuraReader.State.ConfigurationBatch(
                state.info,
                state.configurationContext,
                action.commands,
                action.context,
                emptyList()
            )
        }
        is MiuraReader.State.ConfigurationResult -> {
            MiuraReader.State.ConfigurationBatch(
                state.info,
                state.configurationContext,
                action.commands,
                action.context,
                emptyList()
            )
        }
        else -> state
    }
    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationBatchResult
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationBatch -> {
            // Stores the results reported by the configurator, together with the batch label,
            // rather than the replies collected in the batch state.
            MiuraReader.State.ConfigurationResult(
                state.info,
                state.configurationContext,
                action.result,
                action.context
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.FinishConfiguration
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationResult -> {
            // Only a ConfigurationResult can finish. The named commands, the PIN bypass support
            // and the software update info are kept for the ConfigurationDone that follows. The
            // action is ignored in other states.
            MiuraReader.State.ConfigurationFinished(
                state.info,
                action.namedCommands,
                action.pinByPassSupport,
                action.softwareUpdate
            )
        }
        else -> state
    }
    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationFailed
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationStarted -> {
            // A failure is accepted from any of the four active configuration states. Entering
            // ConfigurationFailing makes mutate display the message. A successful reply to that
            // message leads to ConfigurationFailed, from which SetNotConfiguredState allows a new
            // attempt. Other states ignore the action.
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationBatch -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationFinished -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        is MiuraReader.State.ConfigurationResult -> {
            MiuraReader.State.ConfigurationFailing(
                state.info,
                action.error,
                action.message
            )
        }
        else -> state
    }
    private fun reduce(
        state: ReaderState,
        action: Action.SetNotConfiguredState
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationFailed -> {
            // The reader returns to NotConfigured only from ConfigurationFailed, so a retry has to
            // wait until the failure message has been answered.
            MiuraReader.State.NotConfigured(
                state.info
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationStart
    ): ReaderState = when (state) {
        is MiuraReader.State.NotConfigured -> {
            // Configuration starts only from NotConfigured and is ignored elsewhere. mutate
            // displays the message on every entry into ConfigurationStarting, and a successful
            // reply leads to ConfigurationStarted.
            MiuraReader.State.ConfigurationStarting(
                state.info,
                action.message,
                action.context
            )
        }
        else -> state
    }
    private fun reduce(
        state: ReaderState,
        action: Action.ConfigurationDone
    ): ReaderState = when (state) {
        is MiuraReader.State.ConfigurationFinished -> {
            // The finished configuration is stored and the stats are refreshed. mutate sends
            // GetBatteryInfo on entering FetchingBatteryInfo, FetchingCardStateMapper reads the
            // reply, and a card status received in FetchingCardState finally yields Configured.
            MiuraReader.State.FetchingBatteryInfo(
                state.info,
                action.configuration
            )
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    private fun reduce(
        state: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (state) {
        is MiuraReader.State.Configured -> {
            // Coming from Configured there is no pending card event. Coming from WaitingForAmount,
            // the event read while waiting is kept. mutate displays the message on entry, and the
            // solicited reply turns the state into Ready unless it failed.
            MiuraReader.State.SwitchingToReady(
                state.info,
                state.stats,
                state.configuration,
                action.message,
                null
            )
        }
        is MiuraReader.State.WaitingForAmount -> {
            MiuraReader.State.SwitchingToReady(
                state.info,
                state.stats,
                state.configuration,
                action.message,
                state.cardEvent
            )
        }
        is MiuraReader.State.SwitchingToReady,
        is MiuraReader.State.SwitchingToWaitingForAmount -> {
            // A repeated SetReady, or one arriving while the switch to WaitingForAmount is
            // pending, keeps the pending switch instead of throwing.
            state
        }
        else -> throwIfConnected(
            state,
            action
        )
    }
    /**
     * reduce(Response) throws this for a solicited reply in a state that has no onResponse branch.
     * Its message names both the state and the response.
     */
    private class UnexpectedResponseError(
        state: ReaderState,
        response: ResponseContainer
    ) : AssertionError("Response $response is not expected in state $state")
    /**
     * Handles the actions around starting and canceling a transaction, requesting the card, and
     * the gratuity and installment steps. Most branches compare the transaction id stored in the
     * state with the id in the action. An action that reaches this function without a branch
     * returns the state unchanged.
     */
    private fun reduceTransaction(oldState: ReaderState, changeAction: Action): ReaderState {
        return when (changeAction) {
            is Action.SetWaitingForAmount -> {
                when {
                    // From Configured no card event exists yet, so cardEvent starts as null. From
                    // Ready, the event stored by an earlier card status message is carried over.
                    oldState is MiuraReader.State.Configured -> MiuraReader.State.SwitchingToWaitingForAmount(
                        info = oldState.info,
                        stats = oldState.stats,
                        configuration = oldState.configuration,
                        message = changeAction.message,
                        cardEvent = null
                    )
                    oldState is MiuraReader.State.Ready -> MiuraReader.State.SwitchingToWaitingForAmount(
                        info = oldState.info,
                        stats = oldState.stats,
                        configuration = oldState.configuration,
                        message = changeAction.message,
                        cardEvent = oldState.cardEvent
                    )
                    // Requests that arrive while a display switch is pending are absorbed rather
                    // than thrown.
                    oldState is MiuraReader.State.SwitchingToReady -> oldState
                    oldState is MiuraReader.State.SwitchingToWaitingForAmount -> oldState
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.StartTransaction -> {
                when (oldState) {
                    is MiuraReader.State.Ready -> {
                        // Both starting states carry their stored cardEvent into the transaction.
                        // A card swiped before the transaction began therefore reaches
                        // HasFinalAmount, where RequestCard can use it.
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
                // A cancel is handled only for TransactionReaderStates with the same id. A cancel
                // for another transaction, or one arriving outside a transaction, changes nothing.
                when {
                    oldState is TransactionReaderStates -> {
                        if (oldState.transaction.id != changeAction.transactionId) {
                            oldState
                        } else {
                            // There are three outcomes. States whose entry sent nothing to the
                            // reader go to TransactionDeclined at once. States whose sent command
                            // still awaits a reply go to TransactionStopping, and that reply then
                            // declines the transaction. States where the reader has to abort go to
                            // TransactionCanceling, on whose entry mutate sends AbortTransaction.
                            // States not listed, such as TransactionDeclined, TransactionValidated
                            // or the approved states, are kept.
                            when (oldState) {
                                is MiuraReader.State.TransactionStarted -> {
                                    // Nothing has been sent to the reader for this transaction
                                    // yet, so it is declined at once.
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.WaitingForInstallment -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.ShowingWaitingForInstallmentMessage -> {
                                    // The installment message is still on screen, so the state is
                                    // rebuilt with the reason set. The solicited reply to the
                                    // message then yields TransactionDeclined instead of
                                    // WaitingForInstallment.
                                    MiuraReader.State.ShowingWaitingForInstallmentMessage(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        options = oldState.options,
                                        message = oldState.message,
                                        cardEvent = oldState.cardEvent,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.HasFinalAmount -> {
                                    // No card request has been sent from HasFinalAmount yet, so
                                    // the transaction is declined without waiting.
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.SendingRequestCardCommand -> {
                                    // The card request is still outstanding. The next solicited
                                    // reply turns TransactionStopping into TransactionDeclined
                                    // with this reason.
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }
                                is MiuraReader.State.TransactionWaitingForCard -> {
                                    // With the contactless capability, the reader itself has to
                                    // stop the read. A TransactionStopping state is built and
                                    // wrapped as actual inside TransactionCanceling, whose entry
                                    // sends AbortTransaction. Without contactless, the transaction
                                    // is declined at once.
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
                                            reason = changeAction.reason
                                        )
                                    }
                                }
                                is MiuraReader.State.CtlsPinEntrance -> {
                                    // The contactless PIN step is always aborted on the reader the
                                    // same way, through TransactionCanceling wrapping a
                                    // TransactionStopping state.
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
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.TransactionCardPresented -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.HasDescriptors -> {
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.ShowingReadingCardMessage -> {
                                    // The reading-card text was sent when this state was entered,
                                    // so its reply is still due, and TransactionStopping waits for
                                    // that reply before declining.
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
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.TransactionDoingSoftReset -> {
                                    // The info query sent for the soft reset is still outstanding,
                                    // so the stop waits for its reply.
                                    MiuraReader.State.TransactionStopping(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason,
                                    )
                                }

                                is MiuraReader.State.TransactionSoftwareInfo -> {
                                    // TransactionSoftwareInfo has already received its reply, so
                                    // the transaction is declined without waiting.
                                    MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        reason = changeAction.reason
                                    )
                                }

                                is MiuraReader.State.TransactionFetchingHardwareInfo -> {
                                    // The hardware info query is still outstanding, so this state
                                    // takes the same stopping path.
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
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.TransactionFetchingBatteryInfo -> {
                                    // The battery info query is still outstanding, so this state
                                    // takes the same stopping path.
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
                                        reason = changeAction.reason
                                    )
                                }
                                is MiuraReader.State.PinEntrance -> {
                                    // Here the PIN state itself is wrapped as actual. After the
                                    // abort's reply, onResponse(TransactionCanceling) returns
                                    // canceling.previousState, and if that is this PIN state, the
                                    // transaction carries on from it.
                                    MiuraReader.State.TransactionCanceling(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        actual = oldState,
                                    )

                                }
                                is MiuraReader.State.WaitingOnlinePinCommand -> {
                                    // This works the same way as PinEntrance. When previousState
                                    // comes back as a WaitingOnlinePinCommand, the mutate guard on
                                    // TransactionCanceling keeps the PIN command from being sent a
                                    // second time.
                                    MiuraReader.State.TransactionCanceling(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        actual = oldState,
                                    )
                                }
                                is MiuraReader.State.SignatureCollecting -> {
                                    // Signature collection is canceled without aborting on the
                                    // reader. The transaction config, the merchant info and the
                                    // payload are kept.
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
                // Approval is taken only after validation or after the signature upload, and only
                // for the same id. In any other case it is ignored rather than thrown.
                when {
                    oldState is MiuraReader.State.TransactionValidated -> {
                        if (oldState.transaction.id == changeAction.id) {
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

                    // A card request for a different transaction throws unless the reader is
                    // disconnected, while a request that arrives after a decline is absorbed.
                    oldState is TransactionReaderStates -> {
                        if (oldState.transaction.id != changeAction.transactionId)
                         throwIfConnected(oldState, changeAction)
                         else
                         when (oldState) {
                             is MiuraReader.State.TransactionDeclined -> {
                                 oldState
                             }
                            is MiuraReader.State.HasFinalAmount -> {
                                // If the stored presence state already counts as presented, no
                                // request is sent. The stored cardEvent, or an empty array when
                                // there is none, becomes the challenge response. Otherwise
                                // SendingRequestCardCommand is entered, mutate sends the command,
                                // and when noResponse is set it also posts WaitForCard at once.
                                if (oldState.stats.cardPresenceState.isCardPresented()) {
                                    MiuraReader.State.TransactionCardPresented(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        challengeResponse = oldState.cardEvent ?: byteArrayOf()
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
                            is MiuraReader.State.DescriptorsFetchingFailures -> {
                                // After a failed descriptor fetch the card can still be reported
                                // as present, so the same shortcut is checked before a new request
                                // is sent.
                                if (oldState.stats.cardPresenceState.isCardPresented()) {
                                    MiuraReader.State.TransactionCardPresented(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
                                        challengeResponse = oldState.cardEvent ?: byteArrayOf()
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
                                // Card requests are accepted only from HasFinalAmount or after a
                                // descriptor failure.
                                throwIfConnected(oldState, changeAction)
                            }
                        }
                    }

                    else -> throwIfConnected(oldState, changeAction)
                }

            }
            is Action.RequestCardTimeout -> {
                when {
                    // The timeout declines only while the reader is still waiting for a card for
                    // the same id. Once a card is presented or the state has moved on, the timeout
                    // is ignored.
                    oldState is MiuraReader.State.TransactionWaitingForCard -> {
                        if (oldState.transaction.id == changeAction.id) {
                            MiuraReader.State.TransactionDeclined(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction = oldState.transaction,
                                reason = changeAction.reason)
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
                        // A WaitForCard for another transaction throws unless the reader is
                        // disconnected. After a decline or an aborting decline it is absorbed.
                        if (oldState.transaction.id != changeAction.transactionId)
                            throwIfConnected(oldState, changeAction)
                        else
                            when {
                                oldState is MiuraReader.State.TransactionDeclined -> oldState
                                oldState is MiuraReader.State.TransactionAbortingDeclined -> oldState
                                oldState is MiuraReader.State.SendingRequestCardCommand -> {
                                    // This branch is reached, among other ways, by the WaitForCard
                                    // that mutate posts after a noResponse send. If the stats
                                    // already show a presented card, the wait is skipped.
                                    if (oldState.stats.cardPresenceState.isCardPresented()) {
                                        MiuraReader.State.TransactionCardPresented(
                                            info = oldState.info,
                                            stats = oldState.stats,
                                            configuration = oldState.configuration,
                                            transaction = oldState.transaction,
                                            challengeResponse = oldState.cardEvent ?: byteArrayOf()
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
                                    // Only CardSwiped and CardInserted count as present here. Any
                                    // other presence value, including a contactless read, returns
                                    // the reader to waiting for a card.
                                    when (oldState.stats.cardPresenceState) {
                                        CardPresenceState.CardSwiped, CardPresenceState.CardInserted -> {
                                            MiuraReader.State.TransactionCardPresented(
                                                info = oldState.info,
                                                stats = oldState.stats,
                                                configuration = oldState.configuration,
                                                transaction = oldState.transaction,
                                                challengeResponse = oldState.cardEvent ?: byteArrayOf()
                                            )
                                        }
                                        else -> {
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

                                // A card that is already presented stays presented, so a late
                                // WaitForCard does not undo it.
                                oldState is MiuraReader.State.TransactionCardPresented -> oldState
                                else -> throwIfConnected(oldState, changeAction)
                            }
                    }
                    else -> throwIfConnected(oldState, changeAction)
                }
            }

            is Action.FailDescriptorsFetching -> {
                when (oldState) {
                    is TransactionReaderStates -> {
                        if (oldState.transaction.id == changeAction.transactionId) {
                            when {
                                    // A fetch failure declines from the states where descriptors
                                    // are being fetched or are about to be. Any other state, or
                                    // another id, throws unless the reader is disconnected.
                                    oldState is MiuraReader.State.HasFinalAmount
                                        || oldState is MiuraReader.State.TransactionCardPresented
                                        || oldState is MiuraReader.State.DescriptorsFetchingFailed
                                        || oldState is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> MiuraReader.State.TransactionDeclined(
                                        info = oldState.info,
                                        stats = oldState.stats,
                                        configuration = oldState.configuration,
                                        transaction = oldState.transaction,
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
                when (oldState) {
                    is TransactionReaderStates -> {
                        if (oldState.transaction.id == changeAction.transactionId) {
                            when (oldState) {
                                is MiuraReader.State.TransactionCardPresented -> {
                                    // Descriptors are accepted after a card was presented or after
                                    // a failed fetch, and the stats and the transaction are kept.
                                    // The next step is ShowReadingCardMessage or
                                    // TransactionInitFail.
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
                                    // Descriptors that arrive after a decline are dropped.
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
                        if (oldState.transaction.id == changeAction.transaction.id) {
                            // The TransactionInfo in the action replaces the stored one, and the
                            // card event from before the transaction is carried on.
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
                    oldState is MiuraReader.State.HasGratuityValue -> {
                        when (oldState.transaction.id == changeAction.id) {
                            // An installment failure declines the transaction. It is valid only
                            // right after the gratuity step and only for the same id.
                            true -> MiuraReader.State.TransactionDeclined(
                                info = oldState.info,
                                stats = oldState.stats,
                                configuration = oldState.configuration,
                                transaction = oldState.transaction,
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
                                // reason starts as null, and a cancel during the message sets it.
                                // mutate displays the message on entry. The solicited reply then
                                // moves on to WaitingForInstallment, or to TransactionDeclined
                                // when a reason has been set.
                                MiuraReader.State.ShowingWaitingForInstallmentMessage(
                                    info = oldState.info,
                                    stats = oldState.stats,
                                    configuration = oldState.configuration,
                                    transaction = oldState.transaction,
                                    options = changeAction.options,
                                    message = changeAction.message,
                                    cardEvent = oldState.cardEvent,
                                    reason = null,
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
                    oldState is MiuraReader.State.WaitingForInstallment -> {
                        when(oldState.transaction.id == changeAction.id) {
                            true -> {
                                // The chosen option is stored, and SetFinalAmount is expected
                                // next.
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
                when {
                    oldState is MiuraReader.State.HasGratuityValue -> {

                        when(oldState.transaction.id == changeAction.transaction.id) {
                            true -> {
                                // Without installments, the final amount follows the gratuity step
                                // directly, and the action's TransactionInfo replaces the stored
                                // one.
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
                    // With installments, the final amount follows the selection, and the card
                    // event is carried along as well.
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
    /**
     * The reading-card message is shown only for the transaction that has descriptors. cardEvent
     * is kept and becomes emvCommand in ReadingCard once the display reply arrives. mutate
     * displays the message on every entry into this state.
     */
    private fun reduce(state: ReaderState, action: Action.ShowReadingCardMessage): ReaderState = when (state) {
        is MiuraReader.State.HasDescriptors ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.ShowingReadingCardMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.message,
                action.cardEvent
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * TransactionDoingSoftReset is entered either straight from ReadingCard or after the battery
     * info. mutate sends ManagerReaderCommand.GetInfo on entry, and the solicited reply becomes
     * the challengeResponse of TransactionSoftwareInfo. The events collected so far travel with
     * the state.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchSoftwareInfo): ReaderState = when (state) {
        is MiuraReader.State.TransactionBatteryInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDoingSoftReset(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        is MiuraReader.State.ReadingCard ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDoingSoftReset(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * TransactionSoftwareInfo is the branch point: hardware info, an EMV start, a swipe start,
     * SkipOnlineAuth or TransactionInitFail can follow it. Entering
     * TransactionFetchingHardwareInfo makes mutate send GetHardwareInfo.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchHardwareInfo): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionFetchingHardwareInfo(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * Battery info is fetched only from ReadingCard. mutate sends GetBatteryInfo, and
     * BatteryInfoMapper builds the next state from the reply.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionFetchBatteryInfo): ReaderState = when (state) {
        is MiuraReader.State.ReadingCard ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionFetchingBatteryInfo(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * The builder becomes a request container stored in the state, and mutate sends it with the
     * second Send argument set to true. Status tags are then read by StartingEmvPinMapper until
     * the solicited reply arrives.
     */
    private fun reduce(state: ReaderState, action: Action.EmvTransactionStart): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.StartingEmvTransaction(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.message,
                action.command.toRequestContainer(),
                action.events
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    private fun reduce(
        state: ReaderState,
        action: Action.StartSwipeTransaction
    ): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo -> {
            // mutate sends the swipe start command on entry, and any response then leads to
            // SwipeTransactionStarted.
            if (state.transaction.id == action.transactionId) MiuraReader.State.StartingSwipeTransaction(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.config,
                action.command.toRequestContainer()
            ) else throwIfConnected(state, action)
        }
        else -> throwIfConnected(state, action)
    }
    /**
     * After hardware info, the config from the action is used. After a swipe start, the config
     * stored with the swipe is kept and the action's config is not used. Entering the message
     * state makes mutate display the message.
     */
    private fun reduce(
        state: ReaderState,
        action: Action.ShowAuthMessage
    ): ReaderState = when (state) {
        is MiuraReader.State.TransactionHardwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionShowingAuthorizingMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.responses,
                action.message
            ) else throwIfConnected(state, action)
        is MiuraReader.State.SwipeTransactionStarted ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionShowingAuthorizingMessage(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.responses,
                action.message
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * A failure during initialization declines with no transaction config, from either state in
     * which the initializer works.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionInitFail): ReaderState = when (state) {
        is MiuraReader.State.HasDescriptors ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                action.reason
            ) else throwIfConnected(state, action)
        is MiuraReader.State.TransactionSoftwareInfo ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                action.reason
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * Starts an online authorization batch with empty results. Mismatched ids and other states are
     * ignored rather than thrown.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerBatch): ReaderState = when (state) {
        is MiuraReader.State.CheckingOnlinePin ->
            if (state.transaction.id == action.id) MiuraReader.State.TransactionAuthBatch(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.commands,
                emptyList()
            ) else state
        else -> state
    }
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerRunCommand): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthBatch ->
            if (state.transaction.id == action.id) {
                // Unlike most reducers, this one sends the command itself while reducing instead
                // of leaving the send to mutate. The reply is appended to the results and returns
                // the reader to TransactionAuthBatch.
                transport.command(MiuraTransport.Command.Send(action.command.toRequestContainer()))
                MiuraReader.State.TransactionAuthBatchWaiting(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.commands,
                    state.results
                )
            } else throwIfConnected(state, action)
        // Commands arriving while disconnecting are ignored
        is MiuraReader.State.Disconnecting -> state
        else -> throwIfConnected(state, action)
    }
    /**
     * The scheduled timeout acts only while the abort reply is still being awaited. If the reply
     * arrived first, the state has moved on and the timer's action changes nothing.
     */
    private fun reduce(state: ReaderState, action: Action.WaitingAbortTimeout): ReaderState =
        when (state) {
            is MiuraReader.State.TransactionWaitingAbort ->
                MiuraReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.transactionConfig,
                    state.reason
                )
            else -> state
        }
    /**
     * Any authorizer state with the same id moves to TransactionAbortingDeclined, where mutate
     * sends AbortTransaction. The abort's reply leads to TransactionWaitingAbort, and then either
     * a second reply or the scheduled timeout leads to TransactionDeclined.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerFailed): ReaderState = when (state) {
        is TransactionAuthorizerState -> if (state.transaction.id == action.id) MiuraReader.State.TransactionAbortingDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }
    /**
     * Done is accepted only between commands. While a command's reply is still awaited in
     * TransactionAuthBatchWaiting, it is ignored. The collected results become the input to
     * validation.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionAuthorizerBatchDone): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthBatch -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidating(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.results
        ) else state
        else -> state
    }
    /**
     * Online PIN checking starts from TransactionAuthRequired. From CheckingOnlinePin, either
     * RunOnlinePinCommand or TransactionAuthorizerBatch follows.
     */
    private fun reduce(state: ReaderState, action: Action.CheckOnlinePin): ReaderState = when (state) {
        is MiuraReader.State.TransactionAuthRequired ->
            if (state.transaction.id == action.id) MiuraReader.State.CheckingOnlinePin(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                action.transactionConfig,
                action.commands
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * The first PIN command starts with digits at 0, and later commands keep the count from
     * OnlinePinResponse. mutate sends the built command with the second Send argument set to true,
     * and WaitingOnlinePinMapper then reads the status tags.
     */
    private fun reduce(state: ReaderState, action: Action.RunOnlinePinCommand): ReaderState = when (state) {
        is MiuraReader.State.CheckingOnlinePin ->
            if (state.transaction.id == action.id) MiuraReader.State.WaitingOnlinePinCommand(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                0,
                state.commands,
                action.responses,
                action.command.builder().toRequestContainer()
            ) else throwIfConnected(state, action)
        is MiuraReader.State.OnlinePinResponse ->
            if (state.transaction.id == action.id) MiuraReader.State.WaitingOnlinePinCommand(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.digits,
                state.commands,
                action.responses,
                action.command.builder().toRequestContainer()
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * Ends the PIN loop. The action's responses, not the last responseCommand, become the input to
     * validation.
     */
    private fun reduce(state: ReaderState, action: Action.OnlinePinDone): ReaderState = when (state) {
        is MiuraReader.State.OnlinePinResponse ->
            if (state.transaction.id == action.id) MiuraReader.State.TransactionValidating(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.responses
            ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * A validation failure aborts on the reader through TransactionAbortingDeclined. Mismatched
     * ids and other states are ignored.
     */
    private fun reduce(state: ReaderState, action: Action.SetValidationFailed): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidating -> if (state.transaction.id == action.id) MiuraReader.State.TransactionAbortingDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }
    /**
     * Skips both authorization and validation, going from TransactionSoftwareInfo straight to
     * TransactionValidated with the given payload.
     */
    private fun reduce(state: ReaderState, action: Action.SkipOnlineAuth): ReaderState = when (state) {
        is MiuraReader.State.TransactionSoftwareInfo -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidated(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            action.transactionConfig,
            action.payload
        ) else state
        else -> state
    }
    /**
     * A validated payload moves the transaction on toward a signature or approval. Mismatched ids
     * and other states are ignored.
     */
    private fun reduce(state: ReaderState, action: Action.SetTransactionValidated): ReaderState = when (state) {
            is MiuraReader.State.TransactionValidating -> if (state.transaction.id == action.id) MiuraReader.State.TransactionValidated(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                action.payload
            ) else state
            else -> state
        }
    /**
     * Restarting validation returns to HasFinalAmount with the action's TransactionInfo and no
     * cardEvent. The next RequestCard then either sends a new request or, if the stats still show
     * a presented card, uses an empty challenge response.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionValidationRestart): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidating ->
            if (state.transaction.id == action.transaction.id) MiuraReader.State.HasFinalAmount(
                state.info,
                state.stats,
                state.configuration,
                action.transaction,
                null
            ) else state
        else -> state
    }
    /**
     * Signature collection starts only after validation. mutate displays the message on entry, and
     * the display reply leaves the state unchanged until TransactionSignatureCollected arrives.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionRequireSignature): ReaderState = when (state) {
        is MiuraReader.State.TransactionValidated -> if (state.transaction.id == action.id) MiuraReader.State.SignatureCollecting(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.merchantInfo,
            action.payload,
            action.message
        ) else throwIfConnected(state, action)
        else -> throwIfConnected(state, action)
    }
    /**
     * The collected signature is stored next to the payload and the merchant info for the upload
     * step.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureCollected): ReaderState = when (state) {
        is MiuraReader.State.SignatureCollecting -> if (state.transaction.id == action.id) MiuraReader.State.SignatureCollected(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.merchantInfo,
            state.payload,
            action.signature
        ) else state
        else -> state
    }
    /**
     * The card payment id from the upload is stored, and TransactionApproved can follow from
     * SignatureUploaded.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureUploaded): ReaderState = when (state) {
        is MiuraReader.State.SignatureCollected -> if (state.transaction.id == action.id) MiuraReader.State.SignatureUploaded(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.merchantInfo,
            state.payload,
            action.cardPaymentUUID
        ) else state
        else -> state
    }
    /**
     * Any signature collector state with the same id declines, and the transaction config is kept.
     */
    private fun reduce(state: ReaderState, action: Action.TransactionSignatureFailed): ReaderState = when (state) {
        is TransactionSignatureCollectorState -> if (state.transaction.id == action.id) MiuraReader.State.TransactionDeclined(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            action.reason
        ) else state
        else -> state
    }
    /**
     * Any approved state with the same id asks for the card status. mutate sends GetCardStatus
     * with the second Send argument set to true, and only an unsolicited message carrying a
     * presence value moves on to CardPresentStatus.
     */
    private fun reduce(state: ReaderState, action: Action.GetCardStatus): ReaderState = when (state) {
        is TransactionReaderStates.Approved ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.WaitingCardStatus(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            ) else state
        else -> state
    }
    // Only shows the message on the reader; the state itself does not change
    private fun reduce(state: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState = when(state) {
        is RemoveCardState.CardStatus -> {
            // The text is sent only for the matching transaction, from any
            // RemoveCardState.CardStatus state.
            if (state.transaction.id == action.transactionId) {
                transport.command(
                    MiuraTransport.Command.Send(
                        MiuraReader.Command.DisplayText(action.message).toMiuraContainer()
                    )
                )
            }
            state
        }
        else -> state
    }
    /**
     * Card removal is accepted from a card status state or straight from an approved state. Both
     * lead to CardIsRemoved with the payload.
     */
    private fun reduce(state: ReaderState, action: Action.RemoveCard): ReaderState = when (state) {
        is MiuraReader.State.CardPresentStatus -> if (state.transaction.id == action.transactionId) MiuraReader.State.CardIsRemoved(
            state.info,
            state.stats,
            state.configuration,
            state.transaction,
            state.transactionConfig,
            state.payload
        ) else state
        is TransactionReaderStates.Approved ->
            if (state.transaction.id == action.transactionId) MiuraReader.State.CardIsRemoved(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                state.transactionConfig,
                state.payload
            ) else state
        else -> state
    }
    /**
     * Completion follows either the thank-you message or the payment-canceled message. A
     * mismatched id in those states is ignored, and other states throw unless the reader is
     * disconnected.
     */
    private fun reduce(state: ReaderState, action: Action.CompleteTransaction): ReaderState = when (state) {
        is MiuraReader.State.ThankYouMessageShown -> if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionCompleted(
            state.info,
            state.stats,
            state.configuration,
            state.transaction
        ) else state
        is MiuraReader.State.PaymentCanceledMessageShown -> if (state.transaction.id == action.transactionId) MiuraReader.State.TransactionCompleted(
            state.info,
            state.stats,
            state.configuration,
            state.transaction
        ) else state
        else -> throwIfConnected(state, action)
    }
    /**
     * A completed transaction is left by refreshing the battery and card state, which ends in
     * Configured with the same configuration.
     */
    private fun reduce(state: ReaderState, action: Action.StopTransaction): ReaderState = when (state) {
        is MiuraReader.State.TransactionCompleted -> MiuraReader.State.FetchingBatteryInfo(
            state.info,
            state.configuration
        )
        else -> throwIfConnected(state, action)
    }
    // region Reducers
    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        val command = request.command
        // Generic requests never change the state. Each known command is sent only in the one
        // state that expects it and is dropped with a log line elsewhere, while unknown commands
        // are dropped without a log line. A GetHardwareInfo request here is sent in addition to
        // the one mutate sends on entering UnknownHardware.
        when (command) {
            is Command.GetHardwareInfo -> {
                when (state) {
                    is MiuraReader.State.UnknownHardware -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            is ManagerReaderCommand.GetInfo -> {
                // mutate sends nothing when Unknown is entered, so the info query reaches the
                // reader only through this request.
                when (state) {
                    is MiuraReader.State.Unknown -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> logger.d("Command: $command was dropped. Condition is not met.")
                }
            }
            is ReaderConfigurator.Command.Start -> {
                when (state) {
                    is MiuraReader.State.NotConfigured -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                when (state) {
                    is MiuraReader.State.ConfigurationBatch -> transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
                    else -> {
                        logger.d("Command: $command was dropped. Condition is not met.")
                    }
                }
            }
            else -> {
            }
        }
        return state
    }
    private fun reduce(state: ReaderState, message: Action.ShowApprovedMessage): ReaderState {
        // The approved message follows the card removal. mutate displays it on entry, and its
        // reply gives ShowingApprovedMessage.
        if (state is MiuraReader.State.CardIsRemoved && state.transaction.id == message.transactionId)
            return MiuraReader.State.DisplayApprovedMessage(state.info,
                                                            state.stats,
                                                            state.configuration,
                                                            state.transaction,
                                                            state.transactionConfig,
                                                            state.payload,
                                                            message.message)
        return state
    }
    private fun reduce(state: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState {
        if (state is MiuraReader.State.ShowingApprovedMessage && state.transaction.id == shown.transactionId)
            return MiuraReader.State.ApprovedMessageShown(state.info,
                                                          state.stats,
                                                          state.configuration,
                                                          state.transaction,
                                                          state.transactionConfig,
                                                          state.payload)

        // Marking the message as shown is also accepted straight from CardIsRemoved, which skips
        // the display step.
        if (state is MiuraReader.State.CardIsRemoved && state.transaction.id == shown.transactionId)
            return MiuraReader.State.ApprovedMessageShown(state.info,
                                                          state.stats,
                                                          state.configuration,
                                                          state.transaction,
                                                          state.transactionConfig,
                                                          state.payload)

        return state
    }
    private fun reduce(state: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState {
        // A declined transaction shows the canceled message, and the reason is carried on into
        // PaymentCanceledMessageShown.
        if (state is MiuraReader.State.TransactionDeclined && state.transaction.id == message.transactionId)
            return MiuraReader.State.ShowingPaymentCanceledMessage(state.info,
                                                                   state.stats,
                                                                   state.configuration,
                                                                   state.transaction,
                                                                   state.reason,
                                                                   message.message)

        return state
    }
    private fun reduce(state: ReaderState, message: Action.ShowThankYouMessage): ReaderState {
        // The thank-you message follows the approved message. Its reply gives
        // ThankYouMessageShown, from which CompleteTransaction proceeds.
        if (state is MiuraReader.State.ApprovedMessageShown && state.transaction.id == message.transactionId)
            return MiuraReader.State.ShowingThankYouMessage(state.info,
                                                            state.stats,
                                                            state.configuration,
                                                            state.transaction,
                                                            state.transactionConfig,
                                                            state.payload,
                                                            message.message)
        return state
    }
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        // An invalid response container ends the session before any parsing takes place.
        if (!response.response.isValid)
            return MiuraReader.State.Disconnecting

        // The container is parsed once, here. The onResponse overloads then read its isFailure,
        // sw1 and sw2 values, its TLV reader and its packed backend form.
        val tagged = response.response.toResponse()

        // Each listed state passes the parsed response and the isUnsolicited flag to its own
        // onResponse overload. The third parameter of every overload carries this flag, whether it
        // is named isUnsolicited, succeeded or ok.
        when (state) {
            is MiuraReader.State.ConfigurationBatch -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.UnknownHardware -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.Unknown -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingKeyStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingKeyInjectionCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.KeyInjectionStarting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ConfigurationStarting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ConfigurationFailing -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingBatteryInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.FetchingCardState -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SwitchingToReady -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SwitchingToWaitingForAmount -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.Ready -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingForAmount -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SendingRequestCardCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionWaitingForCard -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.CtlsPinEntrance -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DescriptorsFetchingFailed -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DescriptorsFetchingFailedStatsUpdate -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingReadingCardMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionDoingSoftReset -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionFetchingHardwareInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionFetchingBatteryInfo -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.StartingEmvTransaction -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.StartingSwipeTransaction -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionShowingAuthorizingMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.PinEntrance -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionAuthBatchWaiting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingOnlinePinCommand -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.SignatureCollecting -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.DisplayApprovedMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingCardStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.CardPresentStatus -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingThankYouMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingPaymentCanceledMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionCanceling -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionStopping -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.ShowingWaitingForInstallmentMessage -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.WaitingForInstallment -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionAbortingDeclined -> return onResponse(state, tagged, response.response.isUnsolicited)
            is MiuraReader.State.TransactionWaitingAbort -> return onResponse(state, tagged, response.response.isUnsolicited)
        }

        // States without a branch ignore unsolicited messages but throw UnexpectedResponseError
        // for a solicited reply.
        if (response.response.isUnsolicited) return state
        else throw UnexpectedResponseError(state, response.response)
    }
    /**
     * An invalid transport moves the reader to Invalid from any state. mutate removes the observer
     * when the next state is a ReaderState.Invalid.
     */
    private fun reduce(state: ReaderState, transport: Action.InvalidTransport): ReaderState {
        return MiuraReader.State.Invalid
    }
    private fun onResponse(hardware: MiuraReader.State.UnknownHardware, response: Response, isUnsolicited: Boolean): ReaderState {
        // An unsolicited message leaves UnknownHardware as it is.
        if (isUnsolicited)
            return hardware

        return when {
            !response.isFailure -> {
                // A success is read by UnknownStateMapper from the response tag. A missing tag or
                // a read error gives null, and so Disconnecting.
                val unknown = (response.tlvReader()).withResponseTag(UnknownStateMapper)
                unknown ?: MiuraReader.State.Disconnecting
            }
            // This sw1 and sw2 pair leads to Unknown with a fixed ReaderCapabilities value instead
            // of disconnecting. Every other failure disconnects.
            response.sw1 == 0x9F && response.sw2 == 0x0F -> MiuraReader.State.Unknown(ReaderCapabilities(true, false, false, false))
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(unknown: MiuraReader.State.Unknown, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return unknown

        return when {
            !response.isFailure -> {
                val state = (response.tlvReader()).withResponseTag() {
                    // The model follows the contactless capability recorded in Unknown, and the
                    // name comes from the constructor.
                    val readerModel = if (unknown.capabilities.hasContactless) ReaderModel.MiuraContactless else ReaderModel.Miura
                    val deviceInfo = it.toDeviceInfo()
                    when {
                        // A reply without a serial or a software version makes the reader Invalid
                        // rather than disconnecting it.
                        deviceInfo.serial == null || deviceInfo.software == null ->
                            MiuraReader.State.Invalid
                        else -> {
                            MiuraReader.State.NoKeyInjected(CardReaderInfo(readerModel,
                                                                           name,
                                                                           ReaderColor.Unknown,
                                                                           deviceInfo.serial,
                                                                           unknown.capabilities,
                                                                           deviceInfo.software))
                        }
                    }
                }
                state ?: MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(status: MiuraReader.State.FetchingKeyStatus, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return status

        return when {
            !response.isFailure -> {
                // KeyStatusMapper builds the next state from the response tag, and without that
                // tag the reader disconnects.
                val state = (response.tlvReader()).withResponseTag(KeyStatusMapper(status))
                state ?: MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(command: MiuraReader.State.WaitingKeyInjectionCommand, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return command

        // The reply is appended whatever its status word, because failures are not checked here.
        // The key injector receives them among the results.
        return MiuraReader.State.KeyInjectionBatch(command.info,
                                                   command.config,
                                                   command.commands,
                                                   command.results + response.packToBackendCommand())
    }
    private fun onResponse(starting: MiuraReader.State.KeyInjectionStarting, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return starting

        return when {
            // The start reply only confirms the display. Its success leads to KeyInjectionStarted
            // with the config, and its failure disconnects.
            !response.isFailure -> MiuraReader.State.KeyInjectionStarted(starting.info, starting.config)
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(starting: MiuraReader.State.ConfigurationStarting, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return starting

        return when {
            // A confirmed start message leads to ConfigurationStarted with the context, and a
            // failed one disconnects.
            !response.isFailure -> MiuraReader.State.ConfigurationStarted(starting.info, starting.configurationContext)
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(failing: MiuraReader.State.ConfigurationFailing, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return failing

        return when {
            // Once the failure message is confirmed, ConfigurationFailed keeps only the device
            // info and the error.
            !response.isFailure -> MiuraReader.State.ConfigurationFailed(failing.info, failing.error)
            else -> MiuraReader.State.Disconnecting
        }
    }
    private fun onResponse(batch: MiuraReader.State.ConfigurationBatch, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return batch

        // Each solicited reply is packed for the backend and appended to the batch results, and
        // the batch continues. The status word is not checked.
        return MiuraReader.State.ConfigurationBatch(batch.info,
                                                    batch.configurationContext,
                                                    batch.commands,
                                                    batch.context,
                                                    batch.results + response.packToBackendCommand())
    }
    private fun onResponse(info: MiuraReader.State.FetchingBatteryInfo, response: Response, isUnsolicited: Boolean): ReaderState {
        if (isUnsolicited)
            return info

        return when {
            // FetchingCardStateMapper builds the next state from the response tag of the battery
            // reply, and a missing tag disconnects.
            !response.isFailure -> {
                (response.tlvReader()).withResponseTag(FetchingCardStateMapper(info)) ?:
                MiuraReader.State.Disconnecting
            }
            else -> MiuraReader.State.Disconnecting
        }
    }

    // endregion
    private fun onResponse(
        state: MiuraReader.State.FetchingCardState,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Here the flag carries isUnsolicited. A solicited reply or a failure disconnects. Only an
        // unsolicited message with a card presence value at key 0x08 yields Configured, whose
        // stats combine that value with the battery state.
        !succeeded || response.isFailure -> MiuraReader.State.Disconnecting
        else -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
    private fun onResponse(
        ready: MiuraReader.State.SwitchingToReady,
        response: Response,
        succeeded: Boolean
    ): ReaderState = if (succeeded) ready else when {
        // The flag carries isUnsolicited. Unsolicited messages keep the switch pending, and the
        // display reply completes it unless it failed.
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.Ready(
            info = ready.info,
            stats = ready.stats,
            configuration = ready.configuration,
            cardEvent = ready.cardEvent
        )
    }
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
        // Only unsolicited messages that did not fail update Ready. The presence value at key 0x08
        // replaces the stored one, and a message without that key keeps the state.
        !succeeded || response.isFailure -> ready
        else -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    val stats = ready.stats.copy(cardPresenceState = cardPresenceState)
                    // A swipe keeps the whole message as cardEvent for the next transaction, and
                    // any other presence value clears cardEvent to null. For example, a swipe
                    // followed by a status message with another presence value leaves no event.
                    val event = when (stats.cardPresenceState) {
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
        // This works like Ready, but the failure flag is not consulted, and solicited replies keep
        // the state.
        succeeded -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
                ?.let { cardPresenceState ->
                    val stats = amount.stats.copy(cardPresenceState = cardPresenceState)
                    val event = when (stats.cardPresenceState) {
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
        // An unsolicited message showing a presented card goes straight to
        // TransactionCardPresented, with the message packed as the challenge response. Other
        // unsolicited messages keep the state waiting for the reply.
        succeeded -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
        // A failed solicited reply to the card request disconnects. A successful one moves the
        // reader to waiting for a card.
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
        // For an unsolicited message, TransactionCardStatsMapper supplies the stats, or the
        // current stats are kept. A status tag, if present, is then mapped by CtlsCardPinMapper
        // and returned at once, since the return inside the inline let leaves onResponse. Without
        // a status result, the presence value decides between TransactionCardPresented and
        // continuing to wait.
        succeeded -> {
            ((response.tlvReader()).withResponseTag(TransactionCardStatsMapper(card))
                ?: card.stats).let { stats ->
                (response.tlvReader()).withStatusTag(CtlsCardPinMapper(card, stats))?.let {
                    return it
                }

                when {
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
            // A solicited reply ends the wait. The stats come from the mapper, or else the
            // presence value is set to CtlsCardRead. A failed reply records sw2 as the code and
            // the packed reply for the descriptors failure path, and any other reply counts as a
            // presented card.
            val stats = (response.tlvReader()).withResponseTag(TransactionCardStatsMapper(card))
                ?: card.stats.copy(cardPresenceState = CardPresenceState.CtlsCardRead)
            when {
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
        // This follows the same pattern as TransactionWaitingForCard, using the mappers for the
        // contactless PIN step.
        succeeded -> {
            ((response.tlvReader()).withResponseTag(CtlsPinCardStatsMapper(entrance))
                ?: entrance.stats).let { stats ->
                (response.tlvReader()).withStatusTag(CtlsEntrancePinMapper(entrance, stats))?.let {
                    return it
                }

                when {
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
            // Solicited replies are handled as in TransactionWaitingForCard: CtlsCardRead when no
            // stats come back, and DescriptorsFetchingFailed with sw2 on a failure.
            val stats =
                (response.tlvReader()).withResponseTag(CtlsPinCardStatsMapper(entrance)) ?: entrance.stats.copy(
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
        // Solicited replies are ignored here. An unsolicited message with a presence value moves
        // to DescriptorsFetchingFailedStatsUpdate and keeps the packed message as backendCommand.
        !succeeded -> failed
        else -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
        // Each further status message refreshes the presence value and backendCommand. The failure
        // flag is not consulted.
        !succeeded -> update
        else -> {
            (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
        // Unsolicited messages are ignored. The display reply moves to ReadingCard, with the
        // stored card event as emvCommand.
        succeeded -> {
            message
        }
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
        // The info reply becomes the challengeResponse of TransactionSoftwareInfo, and the events
        // carried in the state come along.
        succeeded -> reset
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
        // This follows the same pattern: the hardware reply becomes the challengeResponse of
        // TransactionHardwareInfo.
        succeeded -> info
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
        // BatteryInfoMapper receives both the state and the whole response. A missing response tag
        // disconnects.
        succeeded -> info
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> (response.tlvReader()).withResponseTag(BatteryInfoMapper(info, response))
            ?: MiuraReader.State.Disconnecting
    }
    private fun onResponse(
        transaction: MiuraReader.State.StartingEmvTransaction,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Unsolicited messages with a status tag are mapped by StartingEmvPinMapper, and other
        // unsolicited messages keep the state.
        succeeded -> (response.tlvReader()).withStatusTag(StartingEmvPinMapper(transaction))
            ?: transaction
        else -> {
            // A failed solicited reply does not disconnect here. When sw2 equals 0x41 the
            // transaction is marked canceled. For every solicited reply, the reply is appended to
            // the events and the authorizing message is shown.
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
     * Neither the flag nor the status word is consulted. Any response, solicited or not, gives
     * SwipeTransactionStarted with the packed response.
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
        // Status tags go through PinEntranceMapper, and without one the PIN entry continues.
        succeeded -> (response.tlvReader()).withStatusTag(PinEntranceMapper(entrance)) ?: entrance
        else -> {
            val transaction = when {
                // As in StartingEmvTransaction, a failure with sw2 equal to 0x41 marks the
                // transaction canceled. The reply is appended to the stored responses.
                response.isFailure && response.sw2 == 0x41 -> entrance.transaction.markCanceled()
                else -> entrance.transaction
            }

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
        // The reply to the authorizing message moves on to TransactionAuthRequired, carrying every
        // response collected so far.
        succeeded -> message
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> MiuraReader.State.TransactionAuthRequired(
            info = message.info,
            stats = message.stats,
            configuration = message.configuration,
            transaction = message.transaction,
            transactionConfig = message.transactionConfig,
            responses = message.responses
        )
    }
    /**
     * Any response, even an unsolicited or failed one, is appended and returns the reader to
     * TransactionAuthBatch, ready for the next RunCommand.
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
        commands = waiting.commands,
        results = waiting.results + response.packToBackendCommand()
    )
    private fun onResponse(
        command: MiuraReader.State.WaitingOnlinePinCommand,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Status tags go through WaitingOnlinePinMapper. The solicited reply is stored as
        // responseCommand in OnlinePinResponse, and the digits and commands are carried along.
        succeeded -> (response.tlvReader()).withStatusTag(WaitingOnlinePinMapper(command)) ?: command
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
        // The reply to the signature text never advances the state; only a failure disconnects.
        succeeded -> collecting
        response.isFailure -> MiuraReader.State.Disconnecting
        else -> collecting
    }
    private fun onResponse(
        status: MiuraReader.State.WaitingCardStatus,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // Only unsolicited messages are accepted here. A solicited reply or a failure disconnects,
        // and an unsolicited message without a presence value keeps the state waiting.
        !succeeded -> MiuraReader.State.Disconnecting
        else -> when {
            response.isFailure -> MiuraReader.State.Disconnecting
            else -> (response.tlvReader()).toMap()[0x08]
                ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
        // Solicited replies are ignored. Each unsolicited status message updates the presence
        // value until RemoveCard arrives.
        !succeeded -> status
        else -> {
            when {
                response.isFailure -> MiuraReader.State.Disconnecting
                else -> (response.tlvReader()).toMap()[0x08]
                    ?.let { tag -> MiuraReaderImplKt.toCardPresenceState(tag) }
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
        // The reply to the approved text moves on to ShowingApprovedMessage, and a failure
        // disconnects.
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
        // The reply to the thank-you text gives ThankYouMessageShown, which CompleteTransaction
        // accepts.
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
        // The reply to the canceled text gives PaymentCanceledMessageShown, which
        // CompleteTransaction accepts.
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
        // The abort's solicited reply ends canceling by returning canceling.previousState.
        // Unsolicited messages are ignored.
        succeeded -> canceling
        else -> canceling.previousState
    }
    private fun onResponse(
        stopping: MiuraReader.State.TransactionStopping,
        response: Response,
        succeeded: Boolean
    ): ReaderState = when {
        // The first solicited reply after a stop declines with the stored reason, whatever the
        // reply contains.
        succeeded -> stopping
        else -> MiuraReader.State.TransactionDeclined(
            info = stopping.info,
            stats = stopping.stats,
            configuration = stopping.configuration,
            transaction = stopping.transaction,
            reason = stopping.reason
        )
    }
    /**
     * Each action carries only what its reducer needs. toString feeds the log line in action() and
     * prints ids or the injection error, but never the payloads, commands or messages.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        /**
         * Wraps a command that has no dedicated branch in command(). reduce(Request) decides
         * whether to send it.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        /**
         * Built from a transport Received state. command may be null, and reduce reads only
         * response.
         */
        internal class Response(val command: RequestContainer?, val response: ResponseContainer) :
            Action() {
            override fun toString(): String = "Response"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object FetchKeyStatus : Action() {
            override fun toString(): String = "FetchKeyStatus"
        }

        object SetKeyIsValid : Action() {
            override fun toString(): String = "SetKeyIsValid"
        }

        class SetInjectionFailed(val error: MiuraKeyInjector.Error) : Action() {
            override fun toString(): String = "SetInjectionFailed[$error]"
        }

        class StartKeyInjection(val message: String, val config: KeyInjectionConfig) : Action() {
            override fun toString(): String = "StartKeyInjection"
        }

        class SetKeyInjectionBatch(
            val commands: List<ParametrisedCommand>,
            val config: KeyInjectionConfig
        ) : Action() {
            override fun toString(): String = "SetKeyInjectionBatch"
        }

        /**
         * Holds a builder, and the command is built when the reducer repacks it for the reader.
         */
        class RunKeyInjectionCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String = "RunKeyInjectionCommand"
        }

        class SetKeyInjectionBatchResult(
            val results: List<ByteArray>,
            val config: KeyInjectionConfig
        ) : Action() {
            override fun toString(): String = "SetKeyInjectionBatchResult"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * context here is a plain String label for the batch, unlike the ConfigurationContext
         * passed to ConfigurationStart.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        class FinishConfiguration(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfiguration"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        class RequestCard(
            val transactionId: UUID,
            val command: ParametrisedCommand.Builder,
            val noResponse: Boolean
        ) : Action() {
            override fun toString(): String = "RequestCard[$transactionId]"
        }

        class RequestCardTimeout(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "RequestCardTimeout[$id]"
        }

        class WaitForCard(val transactionId: UUID) : Action() {
            override fun toString(): String = "WaitForCard[$transactionId]"
        }

        class SetHasDescriptors(
            val transactionId: UUID,
            val descriptors: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "SetHasDescriptors[$transactionId]"
        }

        class FailDescriptorsFetching(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "FailDescriptorsFetching[$transactionId]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "FailInstallment[$id]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        /**
         * cardEvent is stored in ShowingReadingCardMessage and later becomes the emvCommand of
         * ReadingCard.
         */
        class ShowReadingCardMessage(
            val transactionId: UUID,
            val message: String,
            val cardEvent: ByteArray
        ) : Action() {
            override fun toString(): String = "ShowReadingCardMessage[$transactionId]"
        }

        class TransactionFetchSoftwareInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchSoftwareInfo[$transactionId]"
        }

        class TransactionFetchHardwareInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchHardwareInfo[$transactionId]"
        }

        class TransactionFetchBatteryInfo(
            val transactionId: UUID,
            val events: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "TransactionFetchBatteryInfo[$transactionId]"
        }

        class EmvTransactionStart(
            val transactionId: UUID,
            val message: String,
            val command: ParametrisedCommand.Builder,
            val events: List<ByteArray>,
            val transactionConfig: TransactionConfig
        ) : Action() {
            override fun toString(): String = "EmvTransactionStart[$transactionId]"
        }

        class TransactionInitFail(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "TransactionInitFail[$transactionId]"
        }

        class StartSwipeTransaction(
            val transactionId: UUID,
            val command: ParametrisedCommand.Builder,
            val config: TransactionConfig
        ) : Action() {
            override fun toString(): String = "StartSwipeTransaction[$transactionId]"
        }

        class ShowAuthMessage(
            val transactionId: UUID,
            val message: String,
            val transactionConfig: TransactionConfig,
            val responses: List<ByteArray>
        ) : Action() {
            override fun toString(): String = "ShowAuthMessage[$transactionId]"
        }

        class SkipOnlineAuth(
            val id: UUID,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "SkipOnlineAuth[$id]"
        }
    
        class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {

            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {

            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        class CheckOnlinePin(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig) : Action() {

            override fun toString(): String = "CheckOnlinePin[$id]"
        }

        /**
         * Holds a built command rather than a builder. The reducer calls builder() on it before
         * converting it to a request container.
         */
        class RunOnlinePinCommand(val id: UUID, val command: ParametrisedCommand, val responses: List<ByteArray>) : Action() {

            override fun toString(): String = "RunOnlinePinCommand[$id]"
        }

        class OnlinePinDone(val id: UUID, val responses: List<ByteArray>) : Action() {

            override fun toString(): String = "OnlinePinDone[$id]"
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {

            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(val transaction: TransactionInfo) : Action() {

            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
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

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {

            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {

            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowRemoveCardMessage[$transactionId]"
        }

        class RemoveCard(val transactionId: UUID) : Action() {

            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {

            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {

            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {

            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        object StopTransaction : Action() {

            override fun toString(): String = "StopTransaction"
        }

        /**
         * Produced only by the timer that mutate schedules on entering TransactionWaitingAbort.
         */
        object WaitingAbortTimeout : Action() {

            override fun toString(): String = "WaitingAbortTimeout"
        }
}
    /**
     * throwIfConnected throws this when an action does not fit a connected state.
     */
    private class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")
    /**
     * ok carries isUnsolicited. An unsolicited message with a presence value at key 8, the same
     * key read as 0x08 elsewhere, refreshes the stats and stores the packed message as cardEvent.
     * The solicited display reply then goes to TransactionDeclined if a cancel has set a reason,
     * and to WaitingForInstallment otherwise.
     */
    private fun onResponse(
        message: MiuraReader.State.ShowingWaitingForInstallmentMessage,
        response: Response,
        ok: Boolean
    ): ReaderState = if (ok) response
        .tlvReader()
        .toMap()
        .get(8L)
        ?.let { MiuraReaderImplKt.toCardPresenceState(it) }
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
        // A cancel during the message declines the transaction with no transaction config.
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
     * While the reader waits for the choice, unsolicited status messages refresh the presence
     * value and cardEvent. Unlike the message state before it, a solicited reply never moves this
     * state on.
     */
    private fun onResponse(
        installment: MiuraReader.State.WaitingForInstallment,
        response: Response,
        ok: Boolean
    ): ReaderState = if (ok) response
        .tlvReader()
        .toMap()
        .get(8L)
        ?.let { MiuraReaderImplKt.toCardPresenceState(it) }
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
     * The abort's solicited reply moves to TransactionWaitingAbort, on whose entry mutate starts
     * the abort timer.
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
     * A second solicited reply, or the timer, declines the transaction. Unsolicited messages are
     * ignored.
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
        // Branches are checked in order, and the first match runs. Most guards compare the
        // previous state's type, so a command is sent once on entering a state and not again when
        // a reply or status message rebuilds the same type. For example, SwitchingToReady
        // receiving an unsolicited message stays as it is without repeating its text. The display
        // states marked as always rendered send on every entry.
        when {
            next == MiuraReader.State.AttachedToTransport -> {
                // Was in any state other than AttachedToTransport
                if (state is MiuraReader.State.AttachedToTransport) throw AssertionError("The state transition is not allowed")
                // transportObserver is registered here with loop, so transport changes start
                // turning into actions.
                transport.state.addObserver(transportObserver, loop)
            }

            next == MiuraReader.State.Connecting -> {
                // Was in any state other than Connecting
                if (state is MiuraReader.State.Connecting) throw AssertionError("The state transition is not allowed")
                // Sends the transport Connect command with the reader name and the peripheral. A
                // later transport Ready report leads to UnknownHardware.
                transport.command(MiuraTransport.Command.Connect(name, peripheral))
            }

            next is MiuraReader.State.UnknownHardware -> {
                // GetHardwareInfo is sent once on entry, and reduce(Request) may send it again on
                // an explicit request.
                if (state !is MiuraReader.State.UnknownHardware) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetHardwareInfo.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.FetchingKeyStatus -> {
                // The key-state query is built from the FetchKeyState singleton's container, and
                // KeyStatusMapper handles the reply.
                if (state !is MiuraReader.State.FetchingKeyStatus) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraKeyInjector.Command.FetchKeyState.INSTANCE.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.KeyInjectionStarting -> {
                // Sends the DisplayText container built by the reducer; its reply confirms the
                // start.
                if (state !is MiuraReader.State.KeyInjectionStarting) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command)
                    )
                }
            }

            next is MiuraReader.State.WaitingKeyInjectionCommand -> {
                // Each batch command is sent on entry. Going back to KeyInjectionBatch and then
                // here again sends the next command.
                if (state !is MiuraReader.State.WaitingKeyInjectionCommand) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command)
                    )
                }
            }

            next is MiuraReader.State.FetchingBatteryInfo -> {
                // Battery info is requested both after configuration and after a completed
                // transaction.
                if (state !is MiuraReader.State.FetchingBatteryInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetBatteryInfo.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.FetchingCardState -> {
                // Card status is sent with the second Send argument set to true, the same argument
                // that carries noResponse for card requests. Its answer is accepted only as an
                // unsolicited message.
                if (state !is MiuraReader.State.FetchingCardState) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetCardStatus.toMiuraContainer(), true)
                    )
                }
            }

            next is MiuraReader.State.ConfigurationStarting -> {
                // Always show message on terminal regardless of previous state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.ConfigurationFailing -> {
                // Always show message on terminal regardless of previous state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.SwitchingToReady -> {
                // The text is shown once per switch. A repeated SetReady keeps the same state
                // type, so nothing is sent.
                if (state !is MiuraReader.State.SwitchingToReady) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.SwitchingToWaitingForAmount -> {
                if (state !is MiuraReader.State.SwitchingToWaitingForAmount) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.ShowingWaitingForInstallmentMessage -> {
                if (state !is MiuraReader.State.ShowingWaitingForInstallmentMessage) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.SendingRequestCardCommand -> {
                if (state !is MiuraReader.State.SendingRequestCardCommand) {
                    // The card request is sent with its own noResponse flag.
                    transport.command(MiuraTransport.Command.Send(next.command, next.noResponse))

                    // When noResponse is set, WaitForCard is handed to loop.post instead of being
                    // reduced inside this hook. The state then moves on to waiting for a card
                    // without needing a solicited reply.
                    if (next.noResponse)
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
                    transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.ShowingReadingCardMessage -> {
                // Always rendered regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.TransactionDoingSoftReset -> {
                // The soft-reset step sends ManagerReaderCommand.GetInfo, and its reply becomes
                // TransactionSoftwareInfo.
                if (state !is MiuraReader.State.TransactionDoingSoftReset) {
                    transport.command(
                        MiuraTransport.Command.Send(ManagerReaderCommand.GetInfo.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.TransactionFetchingHardwareInfo -> {
                if (state !is MiuraReader.State.TransactionFetchingHardwareInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetHardwareInfo.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.TransactionFetchingBatteryInfo -> {
                if (state !is MiuraReader.State.TransactionFetchingBatteryInfo) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetBatteryInfo.toMiuraContainer())
                    )
                }
            }

            next is MiuraReader.State.StartingEmvTransaction -> {
                // The EMV start is sent with the second Send argument set to true, so status tags
                // are expected before the final reply.
                if (state !is MiuraReader.State.StartingEmvTransaction) {
                    transport.command(
                        MiuraTransport.Command.Send(next.command, true)
                    )
                }
            }

            next is MiuraReader.State.TransactionShowingAuthorizingMessage -> {
                if (state !is MiuraReader.State.TransactionShowingAuthorizingMessage) {
                    val response = MiuraReader.Command.DisplayText(message = next.message)
                    transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.WaitingOnlinePinCommand -> {
                // Neither a rebuild of WaitingOnlinePinCommand itself nor a return from
                // TransactionCanceling after an abort reply resends the PIN command.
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
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.WaitingCardStatus -> {
                if (state !is MiuraReader.State.WaitingCardStatus) {
                    transport.command(
                        MiuraTransport.Command.Send(MiuraReader.Command.GetCardStatus.toMiuraContainer(), true)
                    )
                }
            }

            next is MiuraReader.State.ShowingPaymentCanceledMessage -> {
                // Always render regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.ShowingThankYouMessage -> {
                // Always render regardless of prev state
                val response = MiuraReader.Command.DisplayText(message = next.message)
                transport.command(MiuraTransport.Command.Send(response.toMiuraContainer()))
            }

            next is MiuraReader.State.TransactionCanceling -> {
                // AbortTransaction is sent once on entering canceling, and the abort's solicited
                // reply then returns previousState.
                if (state !is MiuraReader.State.TransactionCanceling) {
                    transport.command(MiuraTransport.Command.Send(MiuraReader.Command.AbortTransaction.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.TransactionAbortingDeclined -> {
                // The declined-abort path also sends AbortTransaction, but its reply leads to
                // TransactionWaitingAbort rather than to a previous state.
                if (state !is MiuraReader.State.TransactionAbortingDeclined) {
                    transport.command(MiuraTransport.Command.Send(MiuraReader.Command.AbortTransaction.toMiuraContainer()))
                }
            }

            next is MiuraReader.State.TransactionWaitingAbort -> {
                if (state !is MiuraReader.State.TransactionWaitingAbort) {
                    // The timer delivers WaitingAbortTimeout after
                    // MiuraReaderImplKt.ABORT_TRANSACTION_TIMEOUT_SEC seconds, under this reader's
                    // tag. It has an effect only if the state is still TransactionWaitingAbort.
                    loop.schedule(waitingAbortTag, MiuraReaderImplKt.ABORT_TRANSACTION_TIMEOUT_SEC, TimeUnit.SECONDS) {
                        action(Action.WaitingAbortTimeout)
                    }
                }
            }

            next is ReaderState.Disconnecting -> {
                // This branch has no guard on the previous state, so every entry into
                // Disconnecting sends the transport Disconnect, including repeated entries caused
                // by timeouts.
                transport.command(
                    MiuraTransport.Command.Disconnect
                )
            }

            next is ReaderState.Disconnected || next is ReaderState.Invalid -> {
                // Removes the observer added on AttachedToTransport, so later transport states no
                // longer reach this reader. A Connect from Disconnected adds it again.
                transport.state.removeObserver(transportObserver)
            }
        }
    }
    /**
     * T is reified, so the is-check uses the real state type at run time, and the command is sent
     * only when the state matches.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(state: ReaderState, command: ReaderCommand) {
        if (state !is T) {
            logger.d("Command: $command was dropped. Condition is not met.")
        } else {
            transport.command(MiuraTransport.Command.Send(command.toMiuraContainer()))
        }
    }
    /**
     * Actions that arrive out of order are tolerated while the reader is disconnecting,
     * disconnected, attached or connecting, and the state is returned unchanged. In any other
     * state they throw UnsupportedActionError.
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
            // generateSequence stops when next() returns null, so a reader without the tag
            // produces the log line and null. The mapper runs inside the try as well, so an
            // IOException thrown by the mapper also gives null.
            val tag = generateSequence { next() }
                .find { it.tag == MiuraReaderImplKt.TAG_RESPONSE }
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
            // Performs the same scan for the device status tag. Callers treat null as no status
            // update and keep their state.
            val tag = generateSequence { next() }
                .find { it.tag == MiuraReaderImplKt.TAG_DEVICE_STATUS }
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
        // The tags nested in the first response tag are read into a map, and a later tag with the
        // same number replaces an earlier one. A missing response tag or an IOException gives an
        // empty map, so a lookup such as key 0x08 returns null and the caller keeps its state or
        // disconnects.
        generateSequence { next() }
            .find { it.tag == MiuraReaderImplKt.TAG_RESPONSE }?.read()
            ?.let { tagReader -> generateSequence { tagReader.next() } }
            ?.map { it.tag to it }
            ?.toMap()
    } catch (e: IOException) {
        logger.e("Error while processing Reset command response", e)
        null
    } ?: emptyMap()
}
