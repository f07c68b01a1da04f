package com.zalsavel.payments.android.readers.vendors.miura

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
import com.zalsavel.payments.android.payment.vendors.miura.MiuraDescriptorsFetcher
import com.zalsavel.payments.android.payment.vendors.miura.MiuraPinEntranceManager
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector

/**
 * A Miura reader on a single peripheral. Manager, key-injection, configuration, payment and
 * transaction commands, as well as transport state changes, are all translated into Action values
 * handled by action. The state that results is published through state.
 */
class MiuraReaderImpl(private val peripheral: Peripheral,
                      private val name: String,
                      private val loop: EventsLoop,
                      private val transport: MiuraTransport) : MiuraReader {
    /**
     * The logger is keyed by the peripheral address, so log lines from several connected readers
     * can be told apart.
     */
    private val logger = Log.miuraReader[peripheral.address]

    /**
     * Includes the peripheral address, so readers on different peripherals build different tags.
     */
    private val waitingAbortTag = "miura_waiting_abort ${peripheral.address}"
    /**
     * The reader starts in MiuraReader.State.Initial, and ::mutate is given to MutableState
     * together with that initial value. Changing either affects the state seen by every observer
     * of this reader.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(MiuraReader.State.Initial, ::mutate)
    /**
     * Declared as the read-only State type, so holders of this property get no mutation API
     * through it. All changes go through _state inside this class.
     */
    override val state: com.zalsavel.android.commons.state.State<ReaderState> = _state

    // Routes every reader command to the matching action; unknown commands become a generic request
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields. For an anonymous
        // command class, simpleName is an empty string, so that line shows no name.
        logger.d("Command: ${command::class.java.simpleName}")
        // Every named command returns the result of action unchanged. Any other command is wrapped
        // in Action.Request, and that result is negated before it is returned. So for unrecognised
        // commands the caller sees the opposite of what action reports. Any new case must be added
        // above the else branch, or it falls into this inverted path.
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
     * Turns each transport state into an action. Transport events and incoming reader commands
     * therefore go through the same action path. A response from the transport reaches the reader
     * only as Action.Response.
     */
    private val transportObserver = object : StateObserver<MiuraTransport.State> {
        override fun onNext(state: MiuraTransport.State) {
            // Logs only the class name of the transport state, not the command or response it may
            // carry.
            logger.d("New transport state: ${state::class.java.simpleName}")
            // Only Received carries data, pairing the sent command with its response. Timeout and
            // NotSent are forwarded with nothing that identifies which command was involved.
            // Invalid and Disconnected also become actions with no payload.
            when (state) {
                is MiuraTransport.State.Ready -> action(Action.TransportReady)
                is MiuraTransport.State.Disconnected -> action(Action.TransportDisconnected)
                is MiuraTransport.State.Received -> action(Action.Response(state.command, state.response))
                is MiuraTransport.State.Invalid -> action(Action.InvalidTransport)
                is MiuraTransport.State.Timeout -> action(Action.CommandTimeout)
                is MiuraTransport.State.NotSent -> action(Action.CommandNotSent)
            }
        }
    }
}
