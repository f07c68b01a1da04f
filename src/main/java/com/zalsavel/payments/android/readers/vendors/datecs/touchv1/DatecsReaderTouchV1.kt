/*
 * Runs one touch card reader as a single state machine that covers the transport connection,
 * reader identification, configuration, software update and the whole card-payment flow. Manager
 * commands come in through command() and reader frames through the transport observer. Each
 * becomes an Action, and action() runs the matching reduce overload inside state.update to pick
 * the next ReaderState. The mutate callback then does the work of entering that state, which is
 * mostly sending a frame stamped with the next sequence number. Later responses are matched to
 * those requests by sequence, and follow-up actions raised in mutate are queued with post().
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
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
import com.zalsavel.payments.android.payment.TransactionsInitializer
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
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReader.State.*
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.SequenceNumberImpl
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_APPS_LIST
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_BARCODE_SCANNED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_CANCEL_GRATUITY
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
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_SCREEN_SHOWN
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_SELECT_APP
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRANSACTION_COMPLETED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_CARD
import com.zalsavel.payments.android.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_INTERFACE
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CommandBuilder
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_CANCELED
import com.zalsavel.payments.android.readers.vendors.datecs.crone.GRATUITY_ERROR_TIMEOUT
import com.zalsavel.payments.android.readers.vendors.datecs.crone.PinAttemptInfo
import com.zalsavel.payments.android.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toCroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toDeviceInfo
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toExtAppsList
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toGratuityAmount
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPaymentMethod
import com.zalsavel.payments.android.readers.vendors.datecs.crone.toPinAttemptInfo
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.util.UUID

/**
 * Builds the reader around a transport and an events loop. The state argument is the starting
 * value of the machine and defaults to Initial. name goes into the CardReaderInfo built when the
 * first device-info answer arrives in Unknown. loop is both the loop the transport observer is
 * registered with and the loop post() queues follow-up actions on.
 */
internal class DatecsReaderTouchV1 @JvmOverloads constructor(
    private val name: String,
    private val loop: EventsLoop = ReadersManagerKt.getReaders(EventsLoop.Companion),
    private val transport: ReaderTouchV1Transport,
    state: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader {

    private val logger = DatecsReaderTouchV1Kt.getDatecsReaderTouchV1(Log)

    /**
     * One counter shared by every outgoing frame built in this class. Reducers that prebuild a
     * frame and mutate branches that send one each take nextValue(). Batch handlers later compare
     * a response's sequence with the request's sequence to decide whether the frame answers that
     * request or is an unrelated event.
     */
    private val sequence = SequenceNumberImpl()
    /**
     * Holds the current ReaderState, starting from the constructor value. mutate is registered as
     * the callback that receives the old and new state, so the side effects of a transition live
     * there, while the reduce overloads only decide which transition happens.
     */
    private val state: MutableState<ReaderState> = MutableState.create(state, this::mutate)
    /**
     * Exposes the machine to observers through the read-only State type; this class changes it
     * only through action().
     */
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderState> = state
    /**
     * Turns each transport state into exactly one Action and feeds it to action(). mutate adds
     * this observer to the transport state together with loop when AttachedToTransport is entered,
     * and removes it when Disconnected or Invalid is entered, so only one connection session is
     * observed at a time.
     */
    private val transportObserver = object : StateObserver<ReaderTouchV1Transport.State> {
            override fun onNext(state: ReaderTouchV1Transport.State) {
                logger.d("New transport state: $state")
                when (state) {
                    is ReaderTouchV1Transport.State.Ready -> {
                        // TransportReady only changes Connecting and UpdateReconnecting; in every
                        // other state it is a no-op.
                        action(Action.TransportReady)
                    }
                    is ReaderTouchV1Transport.State.Disconnected -> {
                        action(Action.TransportDisconnected)
                    }
                    is ReaderTouchV1Transport.State.Timeout -> {
                        // A timed-out command ends the session: every state except Disconnected
                        // and a rebooting update state moves to Disconnecting.
                        action(Action.CommandTimeout)
                    }
                    is ReaderTouchV1Transport.State.Received -> {
                        // Received carries the request frame the transport pairs with the answer,
                        // which may be null, along with the answer itself. The batch states need
                        // the request to compare sequence numbers.
                        action(Action.Response(state.command, state.response))
                    }
                    is ReaderTouchV1Transport.State.Invalid -> {
                        // An invalid transport moves the machine straight to Invalid, whatever the
                        // current state is.
                        action(Action.InvalidTransport)
                    }
                    is ReaderTouchV1Transport.State.NotSent -> {
                        // Handled exactly like a timeout: anything but Disconnected or a rebooting
                        // update state goes to Disconnecting.
                        action(Action.CommandNotSent)
                    }
                }
            }
        }
    /**
     * Maps each known command type to its own Action and returns what action() reports from
     * state.update. The branches only repackage fields. All checks on the current state happen in
     * the reduce overloads. Those either ignore an out-of-place action, leave a disconnected
     * machine as it is, or throw ActionNotSupportedError while connected.
     */
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: $command")
        return when (command) {
            // Manager commands
            is ManagerReaderCommand.Connect -> {
                // Only Initial and Disconnected react to Connect; in any other state it leaves the
                // state unchanged, so a second Connect during a session does nothing.
                action(Action.Connect)
            }
            is ManagerReaderCommand.Disconnect -> {
                // Disconnect is accepted in every state; only Disconnected and Disconnecting stay
                // as they are.
                action(Action.Disconnect)
            }

            // Configuration commands
            is ReaderConfigurator.Command.SetNotConfigured -> {
                // Only meaningful after a failed configuration: it moves ConfigurationFailed back
                // to NotConfigured so that ConfigurationStart can be tried again.
                action(Action.SetNotConfiguredState)
            }
            is ReaderConfigurator.Command.Start -> {
                // Starts the configuration chain from NotConfigured. First the reader's barcode
                // scanner is enabled, then the message is displayed, and only after both answers
                // arrive does ConfigurationStarted accept batches.
                action(Action.ConfigurationStart(command.message, command.context))
            }
            is ReaderConfigurator.Command.Batch -> {
                // Each batch opens a new ConfigurationBatch state with an empty result list.
                // BatchCommand requests are sent to the reader only while that state holds.
                action(Action.ConfigurationBatch(command.commands, command.context))
            }
            is ReaderConfigurator.Command.BatchResult -> {
                // Hands the collected results over, moving ConfigurationBatch to
                // ConfigurationResult. From there another Batch or FinishCommunication may follow.
                action(Action.ConfigurationBatchResult(command.results, command.context))
            }
            is ReaderConfigurator.Command.FinishCommunication -> {
                // The named commands, the software update and the PIN bypass support are carried
                // into ConfigurationCommunicationFinished. SetDone then turns that state into the
                // update-descriptor fetch.
                action(
                    Action.FinishConfigurationCommand(
                        command.namedCommands,
                        command.softwareUpdate,
                        command.pinByPassSupport
                    )
                )
            }
            is ReaderConfigurator.Command.SetDone -> {
                // SetDone is accepted after communication finished, or straight from
                // ConfigurationStarted. Either way it leads to fetching update descriptors with
                // the final configuration.
                action(Action.ConfigurationDone(command.configuration))
            }
            is ReaderConfigurator.Command.SetFailed -> {
                // Every configuration stage ends in ConfigurationFailing. That state displays the
                // message on the reader, and the display answer settles it in ConfigurationFailed.
                action(Action.ConfigurationFailed(command.error, command.message))
            }

            // Descriptors fetcher
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> {
                // Update-descriptor commands are sent as RunCommand requests, and only while
                // FetchUpdateDescriptorsBatch holds.
                action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            }
            is DatecsUpdateDescriptorsFetcher.Command.Done -> {
                // The resulting update status seeds a fresh CardReaderStats. It also starts the
                // battery and card-presence refresh that ends in Configured.
                action(Action.UpdateDescriptorsDone(command.status))
            }
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> {
                // Update-descriptor failures are routed into the same ConfigurationFailing path as
                // configuration failures.
                action(Action.UpdateDescriptorsFailed(command.error, command.message))
            }

            // Transactions
            is TransactionReaderCommands.Start -> {
                // Accepted from Ready, WaitingForAmount and the idle update states. While an
                // update command is running, the transaction is attached to UpdateBatching instead
                // and resumed once that command answers.
                action(Action.StartTransaction(command.transaction))
            }
            is TransactionReaderCommands.Approved -> {
                // Approval is accepted after validation, or after a signature upload. The approved
                // state then waits for a card-status request.
                action(Action.TransactionApproved(command.id, command.payload))
            }

            is DatecsDescriptorsFetcherCommands.SetBatch -> {
                // Transaction descriptor commands run one at a time as RunCommand requests while
                // FetchDescriptorsBatch holds. Their sequence-matched answers are appended to the
                // batch results.
                action(Action.DescriptorFetcherBatch(command.commands))
            }
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> {
                // Ends the descriptor fetch. If a cancel arrived meanwhile, the stored reason
                // declines the transaction instead.
                action(Action.SetHasDescriptors(command.descriptors))
            }
            is DatecsDescriptorsFetcherCommands.Failed -> {
                // A fetcher failure is accepted only in HasFinalAmount, before the batch state
                // exists.
                action(Action.DescriptorFetcherFailed(command.reason))
            }

            // - gratuity commands
            is GratuityManager.Command.RequestGratuity -> {
                // The builder in command is turned into a reader frame at once and stamped with
                // the next sequence number. mutate sends it when WaitingForGratuity is entered.
                action(Action.RequestGratuity(command.transaction, command.requestType, command.command))
            }
            is GratuityManager.Command.SetGratuityValue -> {
                // The gratuity value is accepted only right after the transaction started or after
                // the reader returned a gratuity, for the same transaction id.
                action(Action.SetGratuityValue(command.transaction))
            }
            is GratuityManager.Command.ShowErrorMessage -> {
                // The error message is displayed on the reader, and the request type is kept so a
                // new gratuity request can follow once it has been shown.
                action(
                    Action.ShowGratuityErrorMessage(
                        command.transactionId,
                        command.message,
                        command.error
                    )
                )
            }
            is GratuityManager.Command.Failed -> {
                // A gratuity failure is accepted only in TransactionStarted or GratuityProvided of
                // the same transaction, and declines it without a transaction config.
                action(Action.FailGratuity(command.transactionId, command.reason))
            }
            // -- installment
            is InstallmentManager.Command.WaitForInstallment -> {
                // The waiting message is shown on the reader first. WaitingForInstallment is
                // reached only after the display answer arrives.
                action(Action.WaitForInstallment(command.id, command.options, command.message))
            }
            is InstallmentManager.Command.SelectInstallment -> {
                // A choice is accepted only in WaitingForInstallment of the same transaction.
                action(Action.SelectInstallment(command.id, command.option))
            }
            is InstallmentManager.Command.SetFinalAmount -> {
                // The final amount may follow the gratuity value directly or a selected
                // installment.
                action(Action.SetFinalAmount(command.transaction))
            }
            is InstallmentManager.Command.Failed -> {
                action(Action.FailInstallment(command.transactionId, command.reason))
            }

            // transaction initializer
            is DatecsTransactionsInitializer.Command.RunCommand -> {
                // The init command is converted to a frame at once but held in
                // TransactionFetchingCardState. mutate asks for card status first, and sends the
                // init frame when TransactionInitializing is entered.
                action(Action.InitTransaction(command.command, command.context))
            }
            is DatecsTransactionsInitializer.Command.RequestAuth -> {
                // Only a TransactionConfirmedByReader state of the same transaction moves to
                // TransactionAuthRequired, carrying the reader response bytes.
                action(Action.RequestAuth(command.transactionId, command.config, command.response))
            }
            is DatecsTransactionsInitializer.Command.RequestValidation -> {
                // Validation is requested from TransactionCanceledByReader. That is the state the
                // reader's completion frame produces during initialization, app selection and
                // offline PIN entry.
                action(
                    Action.RequestValidation(
                        command.transactionId,
                        command.config,
                        command.response
                    )
                )
            }
            is TransactionsInitializer.Command.SelectExtApp -> {
                // The whole SelectExtApp command is kept so the reducer can turn it into the frame
                // that selects the application.
                action(Action.SelectExtApp(command.transactionId, command))
            }
            is DatecsTransactionsInitializer.Command.Failed -> {
                // Initialization failure is accepted before the init frame is sent, or after the
                // reader rejected it.
                action(Action.InitTransactionFailed(command.reason))
            }

            // - authorizer commands
            is TransactionAuthorizerReaderCommand.Failed -> {
                // Routed to the authorizer reducer. It declines directly when the reader has
                // already stopped; otherwise it first cancels the transaction on the reader.
                action(Action.TransactionAuthorizerFailed(command.id, command.reason))
            }
            is TransactionAuthorizerReaderCommand.Batch -> {
                // Starts an authorization batch from TransactionAuthRequired. If the reader
                // already ended authorization, it goes straight to validation.
                action(
                    Action.TransactionAuthorizerBatch(
                        command.id,
                        command.commands,
                        command.transactionConfig
                    )
                )
            }
            is TransactionAuthorizerReaderCommand.BatchDone -> {
                // Ends the batch and triggers replay of the reader frames buffered while it ran.
                action(Action.TransactionAuthorizerBatchDone(command.id))
            }
            is TransactionAuthorizerReaderCommand.RunCommand -> {
                // Each authorizer command is sent on its own. TransactionAuthBatchWaiting holds it
                // until an answer with the same sequence arrives.
                action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            }

            // - validation commands
            is TransactionValidatorStateReaderCommand.SetValidated -> {
                // Validation results only act on TransactionValidating of the same id; anywhere
                // else they leave the state unchanged without throwing.
                action(Action.SetTransactionValidated(command.id, command.payload))
            }
            is TransactionValidatorStateReaderCommand.Failed -> {
                // A validation failure declines the transaction and keeps its transaction config.
                action(Action.SetValidationFailed(command.id, command.reason))
            }
            is TransactionValidatorStateReaderCommand.Restart -> {
                // A restart returns the transaction to HasFinalAmount, so descriptors are fetched
                // and the reader is initialized again.
                action(Action.TransactionValidationRestart(command.transaction))
            }
            // Commands for removing card
            is RemoveCardCommand.GetCardStatus -> {
                // After approval, asks the reader whether the card is still inserted; other states
                // or ids ignore it.
                action(Action.GetCardStatus(command.transactionId))
            }
            is RemoveCardCommand.ShowRemoveCardMessage -> {
                // The whole command is kept, because it is also the frame mutate sends to show the
                // remove-card message.
                action(Action.ShowRemoveCardMessage(command))
            }
            is RemoveCardCommand.SetCardIsRemoved -> {
                // Marks the card removed; the RemoveCard reducer lists the states that accept it.
                action(Action.RemoveCard(command.transactionId))
            }
            // Commands for collecting signature
            is TransactionReaderCommands.RequireSignature -> {
                // The signature screen message is shown on the reader as soon as
                // SignatureCollecting is entered.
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
                // The collected signature is stored only in SignatureCollecting of the same
                // transaction.
                action(Action.TransactionSignatureCollected(command.id, command.signature))
            }
            is TransactionSignatureCollectorReaderCommand.SetUploaded -> {
                // The upload result is keyed by transaction id. The uploaded state is one of the
                // two states that accept approval.
                action(
                    Action.TransactionSignatureUploaded(
                        command.transactionId,
                        command.cardPaymentUUID
                    )
                )
            }
            is TransactionSignatureCollectorReaderCommand.Failed -> {
                // Any signature-collector state of the same transaction declines, keeping its
                // transaction config.
                action(Action.TransactionSignatureFailed(command.transactionId, command.reason))
            }

            // messages
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> {
                // The approved message is displayed only after the card has been removed.
                action(Action.ShowApprovedMessage(command.transactionId, command.message))
            }
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> {
                // Accepted after the approved message was displayed, or directly after card
                // removal when nothing was displayed.
                action(Action.SetApprovedMessageShown(command.transactionId))
            }
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> {
                // Whether the message is actually displayed depends on the showFailureMessage flag
                // of the declined state.
                action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            }
            is ThankYouMessageCommand.ShowThankYouMessage -> {
                // Thank-you follows only ApprovedMessageShown of the same transaction.
                action(Action.ShowThankYouMessage(command.transactionId, command.message))
            }

            is TransactionReaderCommands.Complete -> {
                // Completion is accepted only after the thank-you or payment-canceled message has
                // been shown for that transaction id.
                action(Action.CompleteTransaction(command.id))
            }
            is TransactionReaderCommands.Cancel -> {
                // The reason travels with the transaction into whichever declined, canceling or
                // scheduled-failure state the reducer picks.
                action(Action.CancelTransaction(command.id, command.reason))
            }

            is ManagerReaderCommand.SetReadyState -> {
                // Displays the message and then settles in Ready. Requests arriving while either
                // switching state is pending are ignored, so no second display frame is sent.
                action(Action.SetReady(command.message))
            }
            is ManagerReaderCommand.SetWaitingAmount -> {
                // Like SetReady, but from Configured or Ready, ending in WaitingForAmount once the
                // display answer arrives.
                action(Action.SetWaitingForAmount(command.message))
            }
            is ManagerReaderCommand.StopTransaction -> {
                // Valid only from TransactionCompleted. It restarts the battery and card-presence
                // refresh that ends in Configured.
                action(Action.StopTransaction)
            }
            is ManagerReaderCommand.SetUpdating -> {
                // Updating can start only from Configured, and shows the message before
                // UpdateStarted.
                action(Action.SetUpdating(command.message))
            }

            is DatecsSoftwareUpdater.Command.SetFailed -> {
                // A failure moves UpdateStarted to UpdateFailed; other update states keep their
                // state.
                action(Action.UpdateSetFailed(command.error))
            }
            is DatecsSoftwareUpdater.Command.SetBatch -> {
                // Carries no data: it only moves UpdateStarted to UpdateBatch so that commands can
                // run.
                action(Action.UpdateSetBatch)
            }
            is DatecsSoftwareUpdater.Command.SetInProgress -> {
                // Records the command list and context once, while the update status is still
                // Preparing.
                action(Action.UpdateSetInProgress(command.commands, command.context))
            }
            is DatecsSoftwareUpdater.Command.RunCommand -> {
                // Each command runs from UpdateBatch as UpdateBatching, and is sent when that
                // state is entered.
                action(Action.UpdateRunCommand(command.command))
            }
            is DatecsSoftwareUpdater.Command.SetRebooting -> {
                // The command, if there is one, is sent as the last frame before the reader
                // reboots.
                action(Action.UpdateSetRebooting(command.command))
            }
            is DatecsSoftwareUpdater.Command.Restart -> {
                // UpdateFailed restarts as UpdateStarted with the same stats.
                action(Action.UpdateRestart)
            }
            is DatecsSoftwareUpdater.Command.Reconnect -> {
                // Reconnects the transport after a reboot. UpdateApplying is reached when the
                // transport drops while rebooting.
                action(Action.UpdateReconnect)
            }
            is DatecsSoftwareUpdater.Command.RebootTimeout -> {
                // A reboot that takes too long ends in Disconnecting.
                action(Action.UpdateRebootTimeout)
            }
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> {
                // Returns from a reader message, such as insert-card, to TransactionInitialized
                // with the updated transaction.
                action(Action.UpdateTransaction(command.transaction))
            }
            else -> {
                // Commands without their own Action become a Request. Its reducer sends a few
                // command types when the state allows and never changes the state. This branch
                // returns the inverse of action()'s result, unlike the others.
                !action(Action.Request(command))
            }
        }
    }
    /**
     * Thrown through throwIfConnected when an action reaches a connected state that has no
     * transition for it.
     */
    private class ActionNotSupportedError(state: ReaderState, action: Action) :
            AssertionError("Action $action is not supported in state $state")
    /**
     * Thrown by the response handlers when the reader sends a frame the current state cannot
     * accept.
     */
    private class UnexpectedCommandError(state: ReaderState, command: CroneCommand) :
            AssertionError("Command $command is not expected in state $state")
    /**
     * Runs the reducer inside state.update and logs each old and new state together with the
     * action. An exception thrown by a reducer propagates out of the reducer call.
     */
    private fun action(action: Action): Boolean = state.update {
        reduce(it, action).also { newState ->
            logger.d("State: $it -> $newState. Action: $action")
        }
    }
    /**
     * Queues the action on loop instead of reducing it now. mutate uses this so that a follow-up
     * goes through its own action() call scheduled on loop, not a call made inside the mutate
     * callback.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }
    /**
     * Dispatches over the sealed Action type. Because this is a when expression, it must cover
     * every subclass, so adding an Action without a branch does not compile. Transaction-lifecycle
     * actions go to ReaderState extension overloads and the rest to two-argument overloads; both
     * are chosen by the smart-cast type of action.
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
            is Action.TransactionApproved -> state.reduce(action)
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
            is Action.SelectExtApp -> reduce(state, action)
            is Action.RequestAuth -> reduce(state, action)
            is Action.RequestValidation -> reduce(state, action)
            is Action.InitTransactionFailed -> reduce(state, action)
            is Action.TransactionAuthorizerFailed -> state.reduce(action)
            is Action.TransactionAuthorizerBatch -> state.reduce(action)
            is Action.TransactionAuthorizerBatchDone -> state.reduce(action)
            is Action.TransactionAuthorizerRunCommand -> state.reduce(action)
            is Action.GetCardStatus -> state.reduce(action)
            is Action.ShowRemoveCardMessage -> state.reduce(action)
            is Action.SetTransactionValidated -> state.reduce(action)
            is Action.TransactionValidationRestart -> state.reduce(action)
            is Action.SetValidationFailed -> state.reduce(action)
            is Action.TransactionRequireSignature -> state.reduce(action)
            is Action.TransactionSignatureCollected -> state.reduce(action)
            is Action.TransactionSignatureUploaded -> state.reduce(action)
            is Action.TransactionSignatureFailed -> state.reduce(action)
            is Action.RemoveCard -> state.reduce(action)
            is Action.ShowApprovedMessage -> state.reduce(action)
            is Action.SetApprovedMessageShown -> state.reduce(action)
            is Action.ShowPaymentCanceledMessage -> state.reduce(action)
            is Action.ShowThankYouMessage -> state.reduce(action)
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
     * Reader frames are first offered, in the order listed, to the states that collect answers in
     * batches. This happens before any validity check, so those states also keep frames that would
     * otherwise disconnect. Only after that is the frame's command code dispatched to a handler.
     */
    private fun reduce(state: ReaderState, response: Action.Response): ReaderState {
        // During a configuration batch every frame goes to the batch handler. The handler records
        // the frame only when its sequence matches the request's.
        if (state is DatecsReader.State.ConfigurationBatch) {
            return onConfigurationResponse(state, response.request, response.response)
        }
        // The same sequence rule applies during update-descriptor batches.
        if (state is DatecsReader.State.FetchUpdateDescriptorsBatch) {
            return onFetchUpdateDescriptorsResponse(state, response.request, response.response)
        }
        // Any descriptors-fetcher state, including the canceled one, uses the sequence-matching
        // handler.
        if (state is DatecsDescriptorsFetcherStates) {
            return onFetchDescriptorsResponse(state, response.request, response.response)
        }

        // All three online-authorization states buffer frames that are not the awaited answer.
        // These events are replayed once the batch is done.
        if (state is DatecsReader.State.TransactionAuthBatch) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.TransactionAuthBatchStandby) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        if (state is DatecsReader.State.TransactionAuthBatchWaiting) {
            return onOnlineAuthResponse(state, response.request, response.response)
        }
        // While an update command is outstanding, every frame goes to the update handler. An
        // unrelated frame leaves the state unchanged.
        if (state is DatecsReader.State.UpdateBatching) {
            return onUpdateBatchResponse(state, response.request, response.response)
        }
        // The barcode-scanner answer is the first step of configuration, and it is matched by
        // sequence as well.
        if (state is DatecsReader.State.EnableBarcodeScanner) {
            return onInitBarcodeScanner(state, response.request, response.response)
        }

        // Outside the batch states, an invalid frame ends the session.
        if (!response.response.isValid()) {
            logger.d("Not valid command received: ${response.response}")
            return DatecsReader.State.Disconnecting
        }

        // Dispatch on the raw command code of the reader's response
        return when (response.response.command) {
            COMMAND_DEVICE_INFO -> onDeviceInfo(state, response.response)
            COMMAND_GET_CARD_STATUS -> onCardStatus(state, response.response)
            COMMAND_INIT_TX -> onInitTransaction(state, response.response)
            COMMAND_CANCEL_TX -> onTransactionCanceled(state, response.response)
            COMMAND_CAPTURE_GRATUITY -> onCaptureGratuity(state, response.response)
            COMMAND_SELECT_APP -> onPaymentAppSelected(state, response.response)
            COMMAND_ONLINE_AUTH_REQUIRED -> onOnlineAuthRequired(state, response.response)
            COMMAND_TRANSACTION_COMPLETED -> onTransactionCompleted(state, response.response)
            COMMAND_ONLINE_PIN_COMPLETED -> onOnlinePinCompleted(state, response.response)
            COMMAND_APPS_LIST -> onSelectPaymentApp(state, response.response)
            COMMAND_PIN_ENTRY_STARTED -> onPinEntranceStarted(state, response.response)
            COMMAND_PIN_ENTRY_CANCELED -> onPinEntranceCanceled(state, response.response)
            COMMAND_PIN_DIGIT_ENTERED -> onPinDigitEntered(state, response.response)
            COMMAND_PIN_ENTRY_SCREEN_SHOWN -> onPinEntryScreenShown(state, response.response)
            COMMAND_DISPLAY_TEXT -> onDisplayText(state, response.response)
            // Scanned barcodes are accepted without any state change.
            COMMAND_BARCODE_SCANNED -> state
            // Insertion, swipe and contactless read only update the presence in stats, and only
            // for idle and initializing transaction states.
            COMMAND_CARD_INSERTED -> onCardPresented(state, CardPresenceState.CardInserted)
            // Card removal resets presence to NotPresented in the states that track it.
            COMMAND_CARD_REMOVED -> onCardRemoved(state, response.response)
            COMMAND_CARD_SWIPED -> onCardPresented(state, CardPresenceState.CardSwiped)
            COMMAND_CTLS_CARD_READ -> onCardPresented(state, CardPresenceState.CtlsCardRead)
            COMMAND_DEVICE_CVM_REQUIRED -> onDeviceCvmRequired(state, response.response)
            COMMAND_TRY_OTHER_CARD -> onTryOtherCard(state, response.response)
            COMMAND_TRY_OTHER_INTERFACE -> onTryOtherInterface(state, response.response)
            // Charging notifications update stats only in Ready and WaitingForAmount; in any other
            // state they are dropped.
            COMMAND_CHARGING_STARTED -> onChargeStateChanged(state, true)
            COMMAND_CHARGING_STOPPED -> onChargeStateChanged(state, false)
            else -> {
                // Unknown command codes are logged and leave the state as it is.
                logger.d("Unknown command: ${response.response}")
                state
            }
        }
    }
    /**
     * Connect starts only from Initial or Disconnected. Entering AttachedToTransport makes mutate
     * register the transport observer.
     */
    private fun reduce(state: ReaderState, connect: Action.Connect): ReaderState = when (state) {
        is ReaderState.Initial -> DatecsReader.State.AttachedToTransport
        is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> state
    }
    /**
     * The transport becomes usable only in Connecting or UpdateReconnecting. Both lead to Unknown,
     * the only state in which a GetInfo request is sent to identify the reader.
     */
    private fun reduce(state: ReaderState, ready: Action.TransportReady): ReaderState = when (state) {
        is ReaderState.Connecting -> DatecsReader.State.Unknown
        is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        else -> state
    }
    /**
     * A transport disconnect has three outcomes. Right after attaching, it moves to Connecting,
     * and mutate then asks the transport to connect. During an update reboot it moves to
     * UpdateApplying, keeping info, stats and configuration. Anywhere else it ends in
     * Disconnected, where the observer is removed.
     */
    private fun reduce(state: ReaderState, disconnected: Action.TransportDisconnected): ReaderState = when (state) {
        is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
            state.info,
            state.stats,
            state.configuration
        )
        is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
        else -> DatecsReader.State.Disconnected
    }
    /**
     * Disconnect is idempotent: Disconnected and Disconnecting stay as they are, and every other
     * state moves to Disconnecting. Entering Disconnecting makes mutate tell the transport to
     * disconnect.
     */
    private fun reduce(state: ReaderState, disconnect: Action.Disconnect): ReaderState = when (state) {
        is ReaderState.Disconnected,
        is ReaderState.Disconnecting -> state
        else -> DatecsReader.State.Disconnecting
    }
    /**
     * Sends a command only when the current state expects it, and always returns the same state.
     * Each allowed state is the one whose response handler will collect the answer. Commands of
     * other types are neither sent nor logged.
     */
    private fun reduce(state: ReaderState, request: Action.Request): ReaderState {
        when (val command = request.command) {
            is ManagerReaderCommand.GetInfo -> when (state) {
                is ReaderState.Unknown -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is ReaderConfigurator.Command.BatchCommand -> when (state) {
                is DatecsReader.State.ConfigurationBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> when (state) {
                is DatecsReader.State.FetchUpdateDescriptorsBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> when (state) {
                is DatecsReader.State.FetchDescriptorsBatch -> doSend(request.command)
                else -> logger.d("Command: ${request.command} was dropped. Condition is not met.")
            }
            else -> {}
        }
        return state
    }
    /**
     * Disconnected and rebooting update states keep their state. Every other state, including
     * Initial and Unknown, goes to Disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (state) {
        is ReaderState.Disconnected -> state
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }
    private fun reduce(state: ReaderState, sent: Action.CommandNotSent): ReaderState = when (state) {
        is ReaderState.Disconnected -> state
        is UpdateReaderStates.Rebooting -> state
        else -> DatecsReader.State.Disconnecting
    }
    /**
     * NotConfigured first goes to EnableBarcodeScanner, whose answer leads to
     * ConfigurationStarting. ConfigurationStart in any other state is ignored.
     */
    private fun reduce(state: ReaderState, start: Action.ConfigurationStart): ReaderState = when (state) {
        is DatecsReader.State.NotConfigured -> DatecsReader.State.EnableBarcodeScanner(state.info, start.message, start.context)
        else -> state
    }
    /**
     * A batch may start from ConfigurationStarted or after a previous batch's ConfigurationResult.
     * So several batches can run in turn, each with its results reset to empty.
     */
    private fun reduce(state: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when (state) {
        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(
            state.info,
            state.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(
            state.info,
            state.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        else -> state
    }
    /**
     * BatchResult outside ConfigurationBatch is ignored while disconnected and throws while
     * connected.
     */
    private fun reduce(state: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when (state) {
        is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
            state.info,
            state.configurationContext,
            result.result,
            result.context
        )
        else -> throwIfConnected(state, result)
    }
    /**
     * Finishing communication needs a ConfigurationResult; elsewhere it is ignored without
     * throwing.
     */
    private fun reduce(state: ReaderState, action: Action.FinishConfigurationCommand): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationCommunicationFinished(
                    state.info,
                    action.namedCommands,
                    action.softwareUpdate,
                    action.pinByPassSupport
                )
            }
            else -> state
        }
    }
    /**
     * Every configuration stage from ConfigurationStarted onward moves to ConfigurationFailing,
     * keeping only the reader info. Other states ignore the failure.
     */
    private fun reduce(state: ReaderState, action: Action.ConfigurationFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info, action.error,
                    action.message
                )
            }
            else -> {
                state
            }
        }
    }
    /**
     * SetDone may skip the batches entirely when it arrives in ConfigurationStarted; in that case
     * no ConfigurationResult is produced.
     */
    private fun reduce(state: ReaderState, action: Action.ConfigurationDone): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    action.configuration
                )
            }
            is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.FetchUpdateDescriptors(
                    state.info,
                    action.configuration
                )
            }
            else -> {
                state
            }
        }
    }
    /**
     * Only ConfigurationFailed can be reset to NotConfigured; elsewhere the action throws while
     * connected.
     */
    private fun reduce(state: ReaderState, action: Action.SetNotConfiguredState): ReaderState {
        return when (state) {
            is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(state.info)
            }
            else -> throwIfConnected(state, action)
        }
    }
    /**
     * Invalid is entered whatever the current state is, and mutate then removes the transport
     * observer.
     */
    private fun reduce(state: ReaderState, transport: Action.InvalidTransport): ReaderState =
        DatecsReader.State.Invalid
    /**
     * The update-descriptor batch starts with empty results. Its RunCommand requests are sent only
     * while this batch state holds.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    state.info,
                    state.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )
            }
            else -> throwIfConnected(state, batch)
        }
    }
    /**
     * Done is accepted whether or not a batch has run. FetchingBatteryStats triggers a device-info
     * request; its answer stores the battery state and moves to FetchingCardPresenceStats. That
     * state's card-status answer produces Configured.
     */
    private fun reduce(state: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.FetchingBatteryStats(
                    state.info, state.configuration,
                    CardReaderStats.create(updateStatus = done.status)
                )
            }
            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.FetchingBatteryStats(
                    state.info, state.configuration,
                    CardReaderStats.create(updateStatus = done.status)
                )
            }
            else -> throwIfConnected(state, done)
        }
    }
    /**
     * Update-descriptor failures are reported as configuration failures, and displayed in the same
     * way.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchUpdateDescriptors -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info,
                    failed.error,
                    failed.message
                )
            }
            is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                DatecsReader.State.ConfigurationFailing(
                    state.info,
                    failed.error,
                    failed.message
                )
            }
            else -> throwIfConnected(state, failed)
        }
    }
    /**
     * Transactions start only from idle states. For example, if UpdateBatching is waiting for an
     * update command, StartTransaction only attaches the transaction. When that command's answer
     * arrives, onUpdateBatchResponse records it and moves to TransactionStarted instead of
     * UpdateBatch.
     */
    private fun reduce(state: ReaderState, transaction: Action.StartTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
                state.info,
                state.stats,
                state.configuration,
                transaction.transaction
            )
            is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
                state.info,
                state.stats,
                state.configuration,
                state.command,
                transaction.transaction
            )
            else -> throwIfConnected(state, transaction)
        }
    }
    /**
     * Descriptor fetching needs the final amount. The batch state starts with empty results.
     */
    private fun reduce(state: ReaderState, batch: Action.DescriptorFetcherBatch): ReaderState {
        return when (state) {
            is DatecsReader.State.HasFinalAmount -> {
                DatecsReader.State.FetchDescriptorsBatch(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    batch.commands,
                    emptyList()
                )
            }
            else -> throwIfConnected(state, batch)
        }
    }
    /**
     * A descriptor-fetch failure before the batch starts declines the transaction, with no
     * transaction config.
     */
    private fun reduce(state: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
                state.info,
                state.stats,
                state.configuration,
                state.transaction,
                null,
                failed.reason
            )
            else -> throwIfConnected(state, failed)
        }
    }
    /**
     * SetHasDescriptors completes the fetch. If a cancel arrived during the batch,
     * FetchDescriptorsCanceled becomes a decline with the stored reason instead.
     */
    private fun reduce(state: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState {
        return when (state) {
            is DatecsReader.State.FetchDescriptorsCanceled -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    state.reason
                )
            }
            is DatecsReader.State.FetchDescriptorsBatch -> {
                DatecsReader.State.HasDescriptors(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    descriptors.descriptors
                )
            }
            else -> throwIfConnected(state, descriptors)
        }
    }
    /**
     * After the id check, the two request states build the gratuity frame and take a sequence
     * number. Declined, failing and completed transactions ignore the request. Any other state of
     * the same transaction throws while connected.
     */
    private fun reduce(state: ReaderState, gratuity: Action.RequestGratuity): ReaderState {
        return when {
            // Only transaction states of the same transaction react to the request
            state !is TransactionReaderStates || state.transaction.id != gratuity.transaction.id -> {
                state
            }
            state is DatecsReader.State.TransactionStarted -> {
                DatecsReader.State.WaitingForGratuity(
                    state.info,
                    state.stats,
                    state.configuration,
                    gratuity.transaction,
                    gratuity.requestType,
                    gratuity.command.toCroneCommand(sequence.nextValue())
                )
            }
            state is DatecsReader.State.GratuityErrorMessageShown -> {
                DatecsReader.State.WaitingForGratuity(
                    state.info,
                    state.stats,
                    state.configuration,
                    gratuity.transaction,
                    gratuity.requestType,
                    gratuity.command.toCroneCommand(sequence.nextValue())
                )
            }
            state is DatecsReader.State.TransactionDeclined ||
                state is TransactionReaderStates.Failing ||
                state is TransactionReaderStates.Completed -> {
                state
            }
            else -> throwIfConnected(state, gratuity)
        }
    }
    /**
     * Only TransactionStarted or GratuityProvided of the same transaction can fail on gratuity.
     * The result is a decline without a transaction config.
     */
    private fun reduce(state: ReaderState, gratuity: Action.FailGratuity): ReaderState {
        return when {
            state is DatecsReader.State.TransactionStarted && state.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    gratuity.reason
                )
            }
            state is DatecsReader.State.GratuityProvided && state.transaction.id == gratuity.id -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    gratuity.reason
                )
            }
            else -> throwIfConnected(state, gratuity)
        }
    }
    /**
     * The action's transaction replaces the one held by the state, and moves forward into
     * HasGratuityValue.
     */
    private fun reduce(state: ReaderState, value: Action.SetGratuityValue): ReaderState {
        return when {
            state is DatecsReader.State.TransactionStarted && state.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    state.info,
                    state.stats,
                    state.configuration,
                    value.transaction
                )
            }
            state is DatecsReader.State.GratuityProvided && state.transaction.id == value.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    state.info,
                    state.stats,
                    state.configuration,
                    value.transaction
                )
            }
            else -> throwIfConnected(state, value)
        }
    }
    /**
     * Accepted only in GratuityProvided of the same transaction. The failure slot of the new state
     * is left empty, so only a later cancel can fill it.
     */
    private fun reduce(
        state: ReaderState,
        message: Action.ShowGratuityErrorMessage
    ): ReaderState {
        return when {
            state is DatecsReader.State.GratuityProvided && state.transaction.id == message.id -> {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.requestType,
                    message.error,
                    message.message
                )
            }
            else -> throwIfConnected(state, message)
        }
    }
    /**
     * An installment failure is accepted only in HasGratuityValue of the same transaction.
     */
    private fun reduce(state: ReaderState, installment: Action.FailInstallment): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id ->
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    installment.reason
                )
            else -> throwIfConnected(state, installment)
        }
    }
    /**
     * The trailing null is the pending failure. CancelTransaction fills it while the message is
     * being displayed, and the display answer then declines instead of waiting for a choice.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.WaitForInstallment
    ): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == installment.id ->
                DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    installment.options,
                    installment.message,
                    null
                )
            else -> throwIfConnected(state, installment)
        }
    }
    /**
     * A choice is accepted only in WaitingForInstallment, which exists only after the waiting
     * message was confirmed as displayed.
     */
    private fun reduce(
        state: ReaderState,
        installment: Action.SelectInstallment
    ): ReaderState {
        return when {
            state is DatecsReader.State.WaitingForInstallment && state.transaction.id == installment.id ->
                DatecsReader.State.InstallmentSelected(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    installment.option
                )
            else -> throwIfConnected(state, installment)
        }
    }
    /**
     * Either route ends in HasFinalAmount, holding the action's transaction.
     */
    private fun reduce(state: ReaderState, amount: Action.SetFinalAmount): ReaderState {
        return when {
            state is DatecsReader.State.HasGratuityValue && state.transaction.id == amount.transaction.id ->
                DatecsReader.State.HasFinalAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.transaction
                )
            state is DatecsReader.State.InstallmentSelected && state.transaction.id == amount.transaction.id ->
                DatecsReader.State.HasFinalAmount(
                    state.info,
                    state.stats,
                    state.configuration,
                    amount.transaction
                )
            else -> throwIfConnected(state, amount)
        }
    }
    /**
     * The frame is built now with the next sequence number but is not sent yet. mutate first asks
     * for card status when TransactionFetchingCardState is entered. The card-status answer moves
     * to TransactionInitializing, and entering that state sends this frame.
     */
    private fun reduce(state: ReaderState, transaction: Action.InitTransaction): ReaderState {
        return when (state) {
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionFetchingCardState(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    state.descriptors,
                    transaction.context,
                    transaction.command.toCroneCommand(sequence.nextValue())
                )
            }
            else -> throwIfConnected(state, transaction)
        }
    }
    /**
     * Turns the SelectExtApp command into the selection frame, taking a sequence number. mutate
     * sends it when SelectingPaymentApp is entered.
     */
    private fun reduce(state: ReaderState, app: Action.SelectExtApp): ReaderState {
        return when {
            state is DatecsReader.State.SelectPaymentApp && state.transaction.id == app.id ->
                DatecsReader.State.SelectingPaymentApp(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    toCroneCommand(app.command, sequence.nextValue()),
                    state.descriptors,
                    state.context
                )
            else -> throwIfConnected(state, app)
        }
    }
    /**
     * The reader's response bytes and the authorizer's config go into TransactionAuthRequired,
     * which waits for an authorizer batch.
     */
    private fun reduce(state: ReaderState, auth: Action.RequestAuth): ReaderState {
        return when {
            state is DatecsReader.State.TransactionConfirmedByReader && state.transaction.id == auth.id ->
                DatecsReader.State.TransactionAuthRequired(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    auth.config,
                    auth.response
                )
            else -> throwIfConnected(state, auth)
        }
    }
    /**
     * Validation starts with the reader's completion bytes and the given config. Any other state
     * or transaction id throws while connected.
     */
    private fun reduce(state: ReaderState, validation: Action.RequestValidation): ReaderState {
        return when {
            state is DatecsReader.State.TransactionCanceledByReader && state.transaction.id == validation.id ->
                DatecsReader.State.TransactionValidating(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    validation.config,
                    validation.response
                )
            else -> throwIfConnected(state, validation)
        }
    }
    /**
     * Init failure is accepted before the init frame was sent (HasDescriptors) or after the reader
     * rejected it (TransactionInitializationFailed).
     */
    private fun reduce(state: ReaderState, failed: Action.InitTransactionFailed): ReaderState {
        return when (state) {
            is DatecsReader.State.HasDescriptors -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            }
            is DatecsReader.State.TransactionInitializationFailed -> {
                DatecsReader.State.TransactionDeclined(
                    state.info,
                    state.stats,
                    state.configuration,
                    state.transaction,
                    null,
                    failed.reason
                )
            }
            else -> throwIfConnected(state, failed)
        }
    }
    /**
     * There are two outcomes. If the reader already ended authorization (TransactionAuthCanceled),
     * the batch is not run and validation starts with the stored completion event. Otherwise
     * TransactionAuthRequired starts the batch with empty results and empty events. Other states
     * and ids leave the state unchanged.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerBatch): ReaderState = when {
        this is State.TransactionAuthCanceled && transaction.id == request.id -> {
            State.TransactionValidating(
                info,
                stats,
                configuration,
                transaction,
                request.transactionConfig,
                listOf(event.rawData())
            )
        }
        this is State.TransactionAuthRequired && transaction.id == request.id -> {
            State.TransactionAuthBatch(
                info,
                stats,
                configuration,
                transaction,
                request.transactionConfig,
                request.commands,
                emptyList(),
                emptyList()
            )
        }
        else -> this
    }
    /**
     * Each command moves to TransactionAuthBatchWaiting, whose entry sends it with a new sequence
     * number. The state keeps its results and buffered events.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerRunCommand): ReaderState = when (this) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchWaiting(info, stats, configuration, transaction, transactionConfig, commands, results, events, request.command)
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchWaiting(info, stats, configuration, transaction, transactionConfig, commands, results, events, request.command)
        }
        else -> throwIfConnected(this, request)
    }
    /**
     * The transaction is declined directly when no cancel frame is needed: in
     * TransactionAuthRequired with isTxStopped set, or in TransactionAuthCanceled. Because &&
     * binds tighter than ||, isTxStopped qualifies only TransactionAuthRequired. Any other
     * authorizer state of the same transaction moves to TransactionCanceling with
     * showFailureMessage true and no completion event, which sends a cancel frame.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerFailed): ReaderState = when {
        this !is TransactionAuthorizerState || transaction.id != request.id -> {
            this
        }
        this is State.TransactionAuthRequired && (isTxStopped) || this is State.TransactionAuthCanceled -> {
            State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.reason
            )
        }
        else -> {
            State.TransactionCanceling(
                info,
                stats,
                configuration,
                transaction,
                request.reason,
                true,
                null
            )
        }
    }
    /**
     * BatchDone from a running batch moves to TransactionAuthBatchDone, whose entry replays the
     * buffered events. A repeated BatchDone is ignored, and so is one arriving after a replayed
     * frame already opened online PIN entry.
     */
    private fun ReaderState.reduce(request: Action.TransactionAuthorizerBatchDone): ReaderState = when (this) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchDone(info, stats, configuration, transaction, transactionConfig)
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchDone(info, stats, configuration, transaction, transactionConfig)
        }
        is State.OnlinePinEntrance,
        is State.TransactionAuthBatchDone -> this
        else -> throwIfConnected(this, request)
    }
    /**
     * After approval, a card-status request moves to WaitingCardStatus, whose entry sends the
     * card-status frame. Other states or ids stay unchanged.
     */
    private fun ReaderState.reduce(request: Action.GetCardStatus): ReaderState = when {
        this !is TransactionReaderStates.Approved || transaction.id != request.transactionId -> {
            this
        }
        else -> {
            State.WaitingCardStatus(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
    }
    /**
     * Requires a card-status state of the same transaction. The command kept in the new state is
     * the frame mutate sends to show the message.
     */
    private fun ReaderState.reduce(request: Action.ShowRemoveCardMessage): ReaderState = when {
        this is RemoveCardState.CardStatus && transaction.id == request.command.transactionId -> {
            State.ShowingRemoveCardMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.command
            )
        }
        else -> {
            this
        }
    }
    /**
     * Branch order matters. CardPresentStatus of the same id is handled first. An approved state
     * of another transaction is left alone. An approved state of this transaction skips the
     * card-status check entirely. After the remove-card message was shown, the card is also marked
     * removed.
     */
    private fun ReaderState.reduce(request: Action.RemoveCard): ReaderState = when {
        this is State.CardPresentStatus && transaction.id == request.transactionId -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        this is TransactionReaderStates.Approved && transaction.id != request.transactionId -> {
            this
        }
        this is TransactionReaderStates.Approved -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        this is State.RemoveCardMessageShown && transaction.id == request.transactionId -> {
            State.CardIsRemoved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        else -> {
            this
        }
    }
    /**
     * The approved message is displayed only after the card has been removed; otherwise the state
     * stays as it is.
     */
    private fun ReaderState.reduce(request: Action.ShowApprovedMessage): ReaderState = when {
        this is State.CardIsRemoved && transaction.id == request.transactionId -> {
            State.DisplayApprovedMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.message
            )
        }
        else -> {
            this
        }
    }
    /**
     * Accepted after the approved message was displayed, or straight after card removal when
     * nothing was displayed.
     */
    private fun ReaderState.reduce(request: Action.SetApprovedMessageShown): ReaderState = when {
        this is State.ShowingApprovedMessage && transaction.id == request.transactionId -> {
            State.ApprovedMessageShown(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        this is State.CardIsRemoved && transaction.id == request.transactionId -> {
            State.ApprovedMessageShown(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload
            )
        }
        else -> {
            this
        }
    }
    /**
     * Signature collection starts only after validation. The action's id is not compared with the
     * state's transaction here.
     */
    private fun ReaderState.reduce(request: Action.TransactionRequireSignature): ReaderState = when (this) {
        is State.TransactionValidated -> {
            State.SignatureCollecting(info, stats, configuration, transaction, transactionConfig, request.merchantInfo, request.payload, request.message)
        }
        else -> throwIfConnected(this, request)
    }
    /**
     * The signature is kept together with the merchant info and payload until the upload result
     * arrives.
     */
    private fun ReaderState.reduce(request: Action.TransactionSignatureCollected): ReaderState = when {
        this is State.SignatureCollecting && transaction.id == request.id -> {
            State.SignatureCollected(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                merchantInfo,
                payload,
                request.signature
            )
        }
        else -> {
            this
        }
    }
    /**
     * The upload result moves SignatureCollected to SignatureUploaded, which accepts
     * TransactionApproved next.
     */
    private fun ReaderState.reduce(request: Action.TransactionSignatureUploaded): ReaderState = when {
        this is State.SignatureCollected && transaction.id == request.id -> {
            State.SignatureUploaded(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload, request.cardPaymentUUID)
        }
        else -> {
            this
        }
    }
    /**
     * Any signature-collector state of the same transaction declines, keeping its transaction
     * config.
     */
    private fun ReaderState.reduce(request: Action.TransactionSignatureFailed): ReaderState = when {
        this is TransactionSignatureCollectorState && transaction.id == request.id -> {
            State.TransactionDeclined(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.reason
            )
        }
        else -> {
            this
        }
    }
    /**
     * A failed validation declines the transaction and keeps its transaction config; other states
     * are unchanged.
     */
    private fun ReaderState.reduce(request: Action.SetValidationFailed): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.id -> {
            State.TransactionDeclined(info, stats, configuration, transaction, transactionConfig, request.reason)
        }
        else -> {
            this
        }
    }
    /**
     * The validated payload is stored for either approval directly or a signature request.
     */
    private fun ReaderState.reduce(request: Action.SetTransactionValidated): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.id -> {
            State.TransactionValidated(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        else -> {
            this
        }
    }
    /**
     * Restart sends the transaction back to HasFinalAmount with the action's transaction. A new
     * descriptor fetch and reader initialization follow from there.
     */
    private fun ReaderState.reduce(request: Action.TransactionValidationRestart): ReaderState = when {
        this is State.TransactionValidating && transaction.id == request.transaction.id -> {
            State.HasFinalAmount(
                info,
                stats,
                configuration,
                request.transaction
            )
        }
        else -> {
            this
        }
    }
    /**
     * A declined state either displays the message (showFailureMessage true) and waits for the
     * display answer, or goes straight to PaymentCanceledMessageShown without sending anything.
     */
    private fun ReaderState.reduce(request: Action.ShowPaymentCanceledMessage): ReaderState = when {
        this is State.TransactionDeclined && transaction.id == request.transactionId -> {
            if (showFailureMessage) {
                State.ShowingPaymentCanceledMessage(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason,
                    request.message
                )
            } else {
                State.PaymentCanceledMessageShown(
                    info,
                    stats,
                    configuration,
                    transaction,
                    reason
                )
            }
        }
        else -> this
    }
    /**
     * Thank-you is shown only after the approved-message stage.
     */
    private fun ReaderState.reduce(request: Action.ShowThankYouMessage): ReaderState = when {
        this is State.ApprovedMessageShown && transaction.id == request.transactionId -> {
            State.ShowingThankYouMessage(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                payload,
                request.message
            )
        }
        else -> {
            this
        }
    }
    /**
     * Approval comes after validation (no signature) or after a signature upload. The action's id
     * is not compared here.
     */
    private fun ReaderState.reduce(request: Action.TransactionApproved): ReaderState = when (this) {
        is State.TransactionValidated -> {
            State.TransactionApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        is State.SignatureUploaded -> {
            State.TransactionApproved(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                request.payload
            )
        }
        else -> {
            throwIfConnected(this, request)
        }
    }
    // Only states belonging to the cancelled transaction are moved to their canceled/declined counterpart.
    private fun reduce(state: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        if (state !is TransactionReaderStates) {
            return state
        }

        if (state.transaction.id != transaction.transactionId) {
            return state
        }

        // Each state winds down in one of five ways. States waiting on a reader answer
        // (installment message, gratuity error message, card-state fetch, initializing) are
        // re-created with the reason stored, and the next answer applies it. States before the
        // reader transaction decline at once. Running reader transactions go to
        // TransactionCanceling, which sends a cancel frame. PIN entry moves to its canceled-by-app
        // form, and signature collection moves to SignatureCanceled. Unlisted states are
        // unchanged.
        return when (state) {
            is State.TransactionStarted ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.ShowingWaitingForInstallmentMessage ->
                State.ShowingWaitingForInstallmentMessage(state.info, state.stats, state.configuration, state.transaction, state.options, state.message, transaction.reason)
            is State.WaitingForInstallment ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason)
            is State.WaitingForGratuity ->
                State.CancelingGratuityRequest(state.info, state.stats, state.configuration, state.transaction, state.requestType, transaction.reason)
            is State.ShowingGratuityErrorMessage ->
                State.ShowingGratuityErrorMessage(state.info, state.stats, state.configuration, state.transaction, state.requestType, state.error, state.message, transaction.reason)
            is State.GratuityErrorMessageShown ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.FetchDescriptorsBatch ->
                State.FetchDescriptorsCanceled(state.info, state.stats, state.configuration, state.transaction, transaction.reason)
            is State.HasDescriptors ->
                State.TransactionDeclined(state.info, state.stats, state.configuration, state.transaction, null, transaction.reason, true)
            is State.TransactionFetchingCardState ->
                State.TransactionFetchingCardState(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context, state.command, transaction.reason)
            is State.TransactionInitializing ->
                State.TransactionInitializing(state.info, state.stats, state.configuration, state.transaction, state.descriptors, state.context, state.command, transaction.reason)
            is State.TransactionInitialized ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.TransactionMessageFromReader ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.SelectPaymentApp ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.SelectingPaymentApp ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.PaymentAppSelected ->
                State.TransactionCanceling(state.info, state.stats, state.configuration, state.transaction, transaction.reason, false)
            is State.PinEntrance ->
                State.PinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, state.digits, state.descriptors, state.context)
            is State.OnlinePinEntrance ->
                State.OnlinePinEntranceCanceledByApp(state.info, state.stats, state.configuration, state.transaction, state.digits, state.transactionConfig)
            is State.SignatureCollecting ->
                State.SignatureCanceled(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, state.merchantInfo, state.payload)
            else -> state
        }
    }
    /**
     * SetReady from Configured or WaitingForAmount displays the message. While either switching
     * state is pending, a second request is ignored.
     */
    private fun reduce(state: ReaderState, ready: Action.SetReady): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
        is State.WaitingForAmount ->
            State.SwitchingToReady(state.info, state.stats, state.configuration, ready.message)
        is State.SwitchingToReady -> state
        is State.SwitchingToWaitingForAmount -> state
        else -> throwIfConnected(state, ready)
    }
    /**
     * SetWaitingForAmount from Configured or Ready displays the message. Requests during either
     * switching state are ignored.
     */
    private fun reduce(state: ReaderState, amount: Action.SetWaitingForAmount): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToWaitingForAmount(state.info, state.stats, state.configuration, amount.message)
        is State.Ready ->
            State.SwitchingToWaitingForAmount(state.info, state.stats, state.configuration, amount.message)
        is State.SwitchingToReady -> state
        is State.SwitchingToWaitingForAmount -> state
        else -> throwIfConnected(state, amount)
    }
    /**
     * StopTransaction after completion refreshes battery and card presence, which returns the
     * machine to Configured.
     */
    private fun reduce(state: ReaderState, transaction: Action.StopTransaction): ReaderState = when (state) {
        is State.TransactionCompleted ->
            State.FetchingBatteryStats(state.info, state.configuration, state.stats)
        else -> throwIfConnected(state, transaction)
    }
    /**
     * Completion is checked against the id. Shown-message states of other transactions stay
     * unchanged, and disconnecting states ignore the action.
     */
    private fun reduce(state: ReaderState, transaction: Action.CompleteTransaction): ReaderState = when (state) {
        is State.ThankYouMessageShown -> when (state.transaction.id == transaction.transactionId) {
            true -> State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
            else -> state
        }

        is State.PaymentCanceledMessageShown -> when (state.transaction.id == transaction.transactionId) {
            true -> State.TransactionCompleted(state.info, state.stats, state.configuration, state.transaction)
            else -> state
        }
        is State.Disconnecting -> state
        is State.Disconnected -> state
        else -> throwIfConnected(state, transaction)
    }
    /**
     * SetUpdating from any state other than Configured throws while connected.
     */
    private fun reduce(state: ReaderState, updating: Action.SetUpdating): ReaderState = when (state) {
        is State.Configured ->
            State.SwitchingToUpdating(state.info, state.stats, state.configuration, updating.message)
        else -> throwIfConnected(state, updating)
    }
    /**
     * Progress is recorded only once. UpdateStarted whose update status is Preparing receives an
     * InProgress status with no results yet, plus the given commands and context. Other updating
     * states throw while connected, and non-updating states ignore the action.
     */
    private fun reduce(state: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted -> when {
                state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing -> {
                    val updateStatus = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)
                    State.UpdateStarted(state.info, state.stats.copy(updateStatus = updateStatus), state.configuration)
                }
                else -> state
            }
            else -> throwIfConnected(state, progress)
        }
        else -> state
    }
    /**
     * A failure is recorded only from UpdateStarted. Other update states keep their state, and
     * non-updating states ignore it.
     */
    private fun reduce(state: ReaderState, failed: Action.UpdateSetFailed): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted -> State.UpdateFailed(state.info, state.stats, state.configuration, failed.error)
            is UpdateReaderStates -> state
            else -> throwIfConnected(state, failed)
        }
        else -> state
    }
    /**
     * UpdateFailed restarts as UpdateStarted with the same stats. An UpdateStarted that is still
     * Preparing is re-created with unchanged fields.
     */
    private fun reduce(state: ReaderState, restart: Action.UpdateRestart): ReaderState = when (state) {
        is State.UpdateStarted -> when {
            state.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing ->
                State.UpdateStarted(state.info, state.stats, state.configuration)
            else -> state
        }
        is State.UpdateFailed -> State.UpdateStarted(state.info, state.stats, state.configuration)
        else -> state
    }
    /**
     * Batching starts only from UpdateStarted.
     */
    private fun reduce(state: ReaderState, batch: Action.UpdateSetBatch): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateStarted ->
                State.UpdateBatch(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, batch)
        }
        else -> state
    }
    /**
     * Each update command runs from UpdateBatch. Entering UpdateBatching sends it, and the
     * matching answer returns to UpdateBatch.
     */
    private fun reduce(state: ReaderState, command: Action.UpdateRunCommand): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateBatch -> State.UpdateBatching(state.info, state.stats, state.configuration, command.command)
            else -> throwIfConnected(state, command)
        }
        else -> state
    }
    /**
     * Rebooting starts from UpdateBatch, and mutate sends the final command if one was given.
     */
    private fun reduce(state: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateBatch -> State.UpdateRebooting(state.info, state.stats, state.configuration, rebooting.command)
            else -> throwIfConnected(state, rebooting)
        }
        else -> state
    }
    /**
     * Reconnecting is only possible from UpdateApplying, which is reached when the transport drops
     * while rebooting.
     */
    private fun reduce(state: ReaderState, reconnect: Action.UpdateReconnect): ReaderState = when (state) {
        is ReaderState.Updating -> when (state) {
            is State.UpdateApplying -> State.UpdateReconnecting(state.info, state.stats, state.configuration)
            else -> throwIfConnected(state, reconnect)
        }
        else -> state
    }
    /**
     * Only a rebooting update state turns the timeout into Disconnecting.
     */
    private fun reduce(state: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState = when (state) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting
        else -> state
    }
    /**
     * Only a reader-message state resumes; all other states ignore the action.
     */
    private fun reduce(state: ReaderState, transaction: Action.UpdateTransaction): ReaderState = when (state) {
        is State.TransactionMessageFromReader ->
            State.TransactionInitialized(state.info, state.stats, state.configuration, transaction.transaction, state.descriptors, state.context)
        else -> state
    }
    /**
     * Performs the side effects of entering a state, chosen by the new state. Most branches send
     * one frame stamped with a new sequence number. Guarded branches skip the send when the old
     * state has the same type, because several reducers re-create a same-type state to store a
     * cancel reason, new stats or digits. For example, CancelTransaction in
     * TransactionInitializing returns a new TransactionInitializing holding the reason, and the
     * guard stops the init frame being sent twice.
     */
    internal fun mutate(oldState: ReaderState, newState: ReaderState) {
        when (newState) {
            // Registers the transport observer. Entering AttachedToTransport again from
            // AttachedToTransport throws instead of adding the observer once more.
            State.AttachedToTransport -> {
                if (oldState is State.AttachedToTransport) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.state.addObserver(transportObserver, loop)
            }
            is State.Connecting, is State.UpdateReconnecting -> {
                if (oldState !is State.AttachedToTransport && oldState !is State.UpdateApplying) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.command(ReaderTouchV1Transport.Command.Connect.INSTANCE)
            }
            is State.FetchingBatteryStats -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        toCroneCommand(ManagerReaderCommand.GetInfo, sequence.nextValue())
                    )
                )
            }
            is State.FetchingCardPresenceStats -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                    )
                )
            }
            is State.SwitchingToReady -> {
                if (oldState !is State.SwitchingToReady) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                                .data(buildDisplayTextPayload(newState.message))
                                .build()
                        )
                    )
                }
            }
            is State.SwitchingToWaitingForAmount -> {
                if (oldState !is State.SwitchingToWaitingForAmount) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                                .data(buildDisplayTextPayload(newState.message))
                                .build()
                        )
                    )
                }
            }
            is State.TransactionFetchingCardState -> {
                if (oldState !is State.TransactionFetchingCardState) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                        )
                    )
                }
            }
            is State.ConfigurationStarting -> {
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()
                    )
                )
            }
            is State.ConfigurationFailing -> {
                // The display answer turns ConfigurationFailing into ConfigurationFailed, keeping
                // the error.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()
                    )
                )
            }
            is State.SignatureCollecting -> {
                // Shows the signature message. onDisplayText has no case for SignatureCollecting,
                // so the state keeps waiting for the signature actions.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()
                    )
                )
            }
            is State.WaitingForGratuity -> {
                // Sends the gratuity frame built by the RequestGratuity reducer. This is the only
                // send here that passes false as the second argument.
                if (oldState !is State.WaitingForGratuity) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            newState.command,
                            false
                        )
                    )
                }
            }
            is State.CancelingGratuityRequest -> {
                // Cancels the gratuity request on the reader. The capture-gratuity answer that
                // follows in CancelingGratuityRequest declines the transaction.
                if (oldState !is State.CancelingGratuityRequest) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_GRATUITY).build()
                        )
                    )
                }
            }
            is State.ShowingGratuityErrorMessage -> {
                // CancelTransaction re-creates this state with a failure, so the guard keeps the
                // error message to one display frame.
                if (oldState !is State.ShowingGratuityErrorMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                                .data(buildDisplayTextPayload(newState.message))
                                .build()
                        )
                    )
                }
            }
            is State.ShowingWaitingForInstallmentMessage -> {
                // The same guard applies when a cancel re-creates the waiting-for-installment
                // message state.
                if (oldState !is State.ShowingWaitingForInstallmentMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                                .data(buildDisplayTextPayload(newState.message))
                                .build()
                        )
                    )
                }
            }
            is State.TransactionInitializing -> {
                // Sends the init frame prebuilt by InitTransaction. Card events and
                // CancelTransaction re-create TransactionInitializing, so the guard keeps this to
                // one send.
                if (oldState !is State.TransactionInitializing) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            newState.command
                        )
                    )
                }
            }
            is State.SelectingPaymentApp -> {
                // Sends the application-selection frame prebuilt by the SelectExtApp reducer.
                if (oldState !is State.SelectingPaymentApp) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            newState.command
                        )
                    )
                }
            }
            is State.TransactionAuthBatchWaiting -> {
                // Sends the authorizer command held in the state with a fresh sequence. The
                // waiting state is re-created for each buffered event, and the guard keeps the
                // command to one send.
                if (oldState !is State.TransactionAuthBatchWaiting) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            newState.command.toCroneCommand(sequence.nextValue())
                        )
                    )
                }
            }
            is State.PinEntranceCanceledByApp, is State.OnlinePinEntranceCanceledByApp -> {
                // Cancels the reader transaction when the app cancels PIN entry. Digit updates
                // re-create the canceled state, so the guard limits this to one cancel frame.
                if (oldState !is State.PinEntranceCanceledByApp && oldState !is State.OnlinePinEntranceCanceledByApp) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build()
                        )
                    )
                }
            }
            is State.WaitingCardStatus -> {
                // Asks for card presence after approval; the answer produces CardPresentStatus.
                if (oldState !is State.WaitingCardStatus) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                        )
                    )
                }
            }
            is State.ShowingRemoveCardMessage -> {
                // Sends the remove-card command as a frame. The display answer moves to
                // RemoveCardMessageShown.
                if (oldState !is State.ShowingRemoveCardMessage) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            toCroneCommand(newState.command, sequence.nextValue())
                        )
                    )
                }
            }
            is State.DisplayApprovedMessage -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT).data(
                        buildDisplayTextPayload(
                            text = newState.message
                        )
                    ).build()
                )
            )
            is State.ShowingPaymentCanceledMessage -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT).data(
                        buildDisplayTextPayload(
                            text = newState.message
                        )
                    ).build()
                )
            )
            is State.ShowingThankYouMessage -> {
                // Displays the thank-you text; its answer moves to ThankYouMessageShown.
                transport.command(
                    ReaderTouchV1Transport.Command.Send(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                            .data(buildDisplayTextPayload(newState.message))
                            .build()
                    )
                )
            }
            is State.TransactionAuthBatchDone -> {
                // Replay the events collected while the batch was running
                if (oldState is State.TransactionAuthBatch) {
                    // Each buffered frame is posted as a Response with no request, so after this
                    // update the frames are reduced in list order against TransactionAuthBatchDone
                    // and the states that follow. For example, a PIN-entry-started frame then a
                    // digit frame with data [3] first open OnlinePinEntrance with 0 digits and
                    // then set it to 3.
                    oldState.events.map { Action.Response(null, it) }.forEach(::post)
                } else if (oldState is State.TransactionAuthBatchStandby) {
                    oldState.events.map { Action.Response(null, it) }.forEach(::post)
                }
            }
            is State.TransactionCanceling -> {
                // Sends the cancel frame once. The canceling state is re-created when the reader's
                // completion frame arrives in the meantime.
                if (oldState !is State.TransactionCanceling) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build()
                        )
                    )
                }
            }
            is State.TransactionCanceled -> {
                // If the reader's completion frame arrived while canceling, it was stored and is
                // now replayed. The replay turns TransactionCanceled into TransactionDeclined with
                // the same reason and flag.
                if (oldState is State.TransactionCanceling) {
                    oldState.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }
            is State.SwitchingToUpdating -> {
                // Displays the update message; the answer moves to UpdateStarted.
                if (oldState !is State.SwitchingToUpdating) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                                .data(buildDisplayTextPayload(newState.message))
                                .build()
                        )
                    )
                }
            }
            is State.UpdateBatching -> {
                // Sends the update command. The transaction-carrying UpdateBatching re-created by
                // StartTransaction does not resend it.
                if (oldState !is State.UpdateBatching) {
                    transport.command(
                        ReaderTouchV1Transport.Command.Send(
                            newState.command.toCroneCommand(sequence.nextValue())
                        )
                    )
                }
            }
            is State.UpdateRebooting -> {
                if (oldState !is State.UpdateRebooting) {
                    // A null command reboots without sending a frame here.
                    newState.command?.let {
                        transport.command(ReaderTouchV1Transport.Command.Send(it.toCroneCommand(sequence.nextValue())))
                    }
                }
            }
            is ReaderState.Disconnecting -> transport.command(ReaderTouchV1Transport.Command.Disconnect.INSTANCE)
            is ReaderState.Disconnected, is ReaderState.Invalid -> transport.state.removeObserver(transportObserver)
            is State.EnableBarcodeScanner -> transport.command(
                ReaderTouchV1Transport.Command.Send(
                    toCroneCommand(DatecsReaderCommand.EnableBarcodeScanner, sequence.nextValue())
                )
            )
        }
    }
    /**
     * Device-info answers identify the reader in Unknown and refresh the battery state in
     * FetchingBatteryStats. In any state, a non-zero status or a missing serial or software
     * version marks the reader Invalid. Any other state keeps its state.
     */
    private fun onDeviceInfo(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return State.Invalid
        }
        val info = command.toDeviceInfo()
        val serial = info.serial ?: return State.Invalid
        val software = info.software ?: return State.Invalid
        return when (state) {
            is State.Unknown -> {
                // Model and color are fixed here, so every identified reader is described with the
                // same model and an unknown color.
                val model = ReaderModel.DatecsTouchV1
                val color = ReaderColor.Unknown
                val capabilities = ReaderCapabilities(
                    false,
                    true,
                    false,
                    true
                )
                val readerInfo = CardReaderInfo(
                    model,
                    name,
                    color,
                    serial,
                    capabilities,
                    software
                )
                // A newly identified reader always starts NotConfigured, keeping the constructor
                // name.
                State.NotConfigured(readerInfo)
            }
            is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                info = state.info, configuration = state.configuration,
                stats = state.stats.copy(batteryState = info.batteryState)
            )
            else -> state
        }
    }
    /**
     * Only the two idle states record charging; their presence and other stats are kept.
     */
    private fun onChargeStateChanged(state: ReaderState, charging: Boolean): ReaderState = when (state) {
        is State.Ready -> State.Ready(
            info = state.info, stats = state.stats.copy(charging = charging),
            configuration = state.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            info = state.info, stats = state.stats.copy(charging = charging),
            configuration = state.configuration
        )
        else -> state
    }
    /**
     * A display answer with status 0 completes whichever display the current state was waiting
     * for; any other status disconnects. Unlisted states keep their state, so a display answer
     * arriving elsewhere is ignored.
     */
    private fun onDisplayText(state: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            when (state) {
                is DatecsReader.State.ConfigurationStarting -> {
                    return DatecsReader.State.ConfigurationStarted(
                        info = state.info,
                        configurationContext = state.configurationContext
                    )
                }
                is DatecsReader.State.ConfigurationFailing -> {
                    return DatecsReader.State.ConfigurationFailed(
                        info = state.info,
                        error = state.error
                    )
                }
                is DatecsReader.State.SwitchingToReady -> {
                    return DatecsReader.State.Ready(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.SwitchingToWaitingForAmount -> {
                    return DatecsReader.State.WaitingForAmount(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                    return DatecsReader.State.PaymentCanceledMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = state.reason
                    )
                }
                is DatecsReader.State.DisplayApprovedMessage -> {
                    return DatecsReader.State.ShowingApprovedMessage(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is DatecsReader.State.ShowingThankYouMessage -> {
                    return DatecsReader.State.ThankYouMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                is DatecsReader.State.SwitchingToUpdating -> {
                    return DatecsReader.State.UpdateStarted(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration
                    )
                }
                is DatecsReader.State.ShowingGratuityErrorMessage -> {
                    // If a cancel was received during the error message (failure is non-null), the
                    // transaction declines once the message is shown. Otherwise the state waits
                    // for a new gratuity request.
                    if (state.failure == null) {
                        return DatecsReader.State.GratuityErrorMessageShown(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            requestType = state.requestType,
                            error = state.error
                        )
                    } else {
                        return DatecsReader.State.TransactionDeclined(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            transactionConfig = null,
                            reason = state.failure
                        )
                    }
                }
                is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                    // The same split applies to the installment message: it declines if a cancel
                    // came in, and otherwise waits for a choice.
                    if (state.failure == null) {
                        return DatecsReader.State.WaitingForInstallment(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            options = state.options
                        )
                    } else {
                        return DatecsReader.State.TransactionDeclined(
                            info = state.info,
                            stats = state.stats,
                            configuration = state.configuration,
                            transaction = state.transaction,
                            transactionConfig = null,
                            reason = state.failure
                        )
                    }
                }
                is DatecsReader.State.ShowingRemoveCardMessage -> {
                    return DatecsReader.State.RemoveCardMessageShown(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = state.transactionConfig,
                        payload = state.payload
                    )
                }
                else -> {
                    return state
                }
            }
        } else {
            // A failed display answer ends the session in every state.
            return DatecsReader.State.Disconnecting
        }
    }
    /**
     * Handles the init answer. A non-zero status fails initialization. Status 0 with a cancel
     * scheduled during initializing moves to TransactionCanceling without a failure message, which
     * sends the cancel frame. Otherwise the reader transaction is running. The answer in any other
     * state throws.
     */
    private fun onInitTransaction(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
            is DatecsReader.State.TransactionInitializing -> {
                if (command.status != 0) DatecsReader.State.TransactionInitializationFailed(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction
                ) else state.scheduledFailure?.let { failure ->
                    DatecsReader.State.TransactionCanceling(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        reason = failure,
                        showFailureMessage = false
                    )
                } ?: DatecsReader.State.TransactionInitialized(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    context = state.context
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    private fun onTransactionCanceled(state: ReaderState, command: CroneCommand): ReaderState =
        when (state) {
            // Could happen when PIN canceled by application
            // We have to return to PIN entering again after cancel command completed
            is DatecsReader.State.PinEntranceCanceledByApp -> {
                DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    descriptors = state.descriptors,
                    context = state.context,
                )
            }
            // Could happen when online PIN canceled by application
            // We have to return to online PIN entering again after cancel command completed
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    transactionConfig = state.transactionConfig,
                )
            }

            is DatecsReader.State.TransactionCanceling -> {
                // The reason and flag carry over. If mutate finds a stored completion frame, it
                // replays that frame next.
                DatecsReader.State.TransactionCanceled(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    reason = state.reason,
                    showFailureMessage = state.showFailureMessage
                )
            }
            else -> throw UnexpectedCommandError(state, command)
        }
    /**
     * A non-zero status disconnects. In TransactionInitialized, a reader-message state or after
     * app selection, this opens offline PIN entry with zero digits. In PinEntrance, a repeated
     * start reports a wrong PIN. After an authorization batch it opens online PIN entry.
     */
    private fun onPinEntranceStarted(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.TransactionInitialized -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.PaymentAppSelected -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                is DatecsReader.State.PinEntrance -> when (command.toPinAttemptInfo()) {
                    // Retry and LastAttempt differ only in lastRetry. Any other attempt info
                    // restarts entry with zero digits.
                    PinAttemptInfo.Retry -> DatecsReader.State.WrongPinEntered(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        lastRetry = false,
                        context = state.context
                    )
                    PinAttemptInfo.LastAttempt -> DatecsReader.State.WrongPinEntered(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        descriptors = state.descriptors,
                        lastRetry = true,
                        context = state.context
                    )
                    else -> DatecsReader.State.PinEntrance(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        digits = 0,
                        descriptors = state.descriptors,
                        context = state.context
                    )
                }
                is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = 0,
                    transactionConfig = state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    /**
     * The reader cancelling PIN entry moves the PIN states to their canceled-by-reader forms. A
     * cancel that follows the app's own cancel keeps the canceled-by-app state.
     */
    private fun onPinEntranceCanceled(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.PinEntranceCanceledByApp -> state
                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByReader(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByReader(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = state.digits,
                    transactionConfig = state.transactionConfig
                )
                else -> state
            }
        }
    // Reader notifies us about new PIN event; one byte of data holds the number of entered digits
    private fun onPinDigitEntered(state: ReaderState, command: CroneCommand): ReaderState =
        if (command.status != 0 || command.size != 1) DatecsReader.State.Disconnecting else {
            // For example, data [4] gives 4 digits. The count replaces the previous one rather
            // than adding to it. The canceled-by-app states keep counting, so the restored PIN
            // entry shows the current digits.
            val pinDigits = command[0].toInt()
            when (state) {
                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    transactionConfig = state.transactionConfig
                )
                is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntranceCanceledByApp(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    descriptors = state.descriptors,
                    context = state.context
                )
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    digits = pinDigits,
                    transactionConfig = state.transactionConfig
                )
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    /**
     * After a wrong PIN, the reader's next entry screen returns to PinEntrance with zero digits.
     */
    private fun onPinEntryScreenShown(state: ReaderState, command: CroneCommand): ReaderState =
        when {
            command.status != 0 -> DatecsReader.State.Disconnecting
            else -> when (state) {
                is DatecsReader.State.WrongPinEntered -> DatecsReader.State.PinEntrance(
                    info = state.info,
                    stats = state.stats,
                    configuration = state.configuration,
                    transaction = state.transaction,
                    descriptors = state.descriptors,
                    digits = 0,
                    context = state.context
                )
                else -> state
            }
        }
    /**
     * Appends the raw answer to the batch results only when its sequence equals the request's. A
     * null request makes the left side null, so it matches only a response whose sequence is also
     * null. Anything else leaves the state unchanged.
     */
    private fun onConfigurationResponse(
        state: DatecsReader.State.ConfigurationBatch,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            DatecsReader.State.ConfigurationBatch(
                info = state.info,
                configurationContext = state.configurationContext,
                commands = state.commands,
                results = state.results + response.rawData(),
                context = state.context
            )
        } else state
    /**
     * Applies the same sequence rule to update-descriptor batches, appending to that batch's
     * results.
     */
    private fun onFetchUpdateDescriptorsResponse(
        state: DatecsReader.State.FetchUpdateDescriptorsBatch,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            DatecsReader.State.FetchUpdateDescriptorsBatch(
                info = state.info,
                configuration = state.configuration,
                context = state.context,
                commands = state.commands,
                results = state.results + response.rawData()
            )
        } else state
    /**
     * The matched answer is added to the InProgress results held in stats, not to the state
     * itself. Any other update status throws.
     */
    private fun onUpdateBatchResponse(
        state: DatecsReader.State.UpdateBatching,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            when (val crnStatus = state.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    val newStatus = DatecsSoftwareUpdater.Status.InProgress(
                        crnStatus.results + response.rawData(),
                        crnStatus.commands,
                        crnStatus.context
                    )
                    // The updated stats go to whichever state follows, so the recorded results
                    // survive a return to a transaction.
                    val nss = state.stats.copy(updateStatus = newStatus)
                    // depending on the transaction state we might need to return back to transaction
                    state.transaction?.let {
                        DatecsReader.State.TransactionStarted(
                            info = state.info,
                            stats = nss,
                            configuration = state.configuration,
                            transaction = it
                        )
                    } ?: DatecsReader.State.UpdateBatch(
                        info = state.info,
                        stats = nss,
                        configuration = state.configuration
                    )
                }
                else -> throw AssertionError("Not expected update state [$crnStatus] for current state [$state]")
            }
        } else state
    /**
     * During descriptor fetching, a matched answer extends the results. In the canceled state, the
     * first matched answer declines with the stored reason.
     */
    private fun onFetchDescriptorsResponse(
        state: DatecsDescriptorsFetcherStates,
        request: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (request?.sequence == response.sequence) {
            when (state) {
                is DatecsReader.State.FetchDescriptorsBatch -> {
                    DatecsReader.State.FetchDescriptorsBatch(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        commands = state.commands,
                        results = state.results + response.rawData()
                    )
                }
                is DatecsReader.State.FetchDescriptorsCanceled ->
                    DatecsReader.State.TransactionDeclined(
                        info = state.info,
                        stats = state.stats,
                        configuration = state.configuration,
                        transaction = state.transaction,
                        transactionConfig = null,
                        reason = state.reason
                    )
                else -> {
                    state
                }
            }
        } else state
    /**
     * A non-zero status disconnects. From initialized, message, PIN and app-selected states, the
     * reader confirms the transaction with the payment method and the raw frame. While canceling,
     * the frame is ignored; elsewhere it throws.
     */
    private fun onOnlineAuthRequired(state: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> Disconnecting
        state is TransactionInitialized -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is TransactionMessageFromReader -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntrance -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntranceCanceledByReader -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PaymentAppSelected -> state.run {
            TransactionConfirmedByReader(info, stats, configuration, transaction, descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is TransactionCanceling -> state
        else -> throw UnexpectedCommandError(state, command)
    }
    /**
     * The application list is accepted only in TransactionInitialized. Invalid or failed frames
     * disconnect.
     */
    private fun onSelectPaymentApp(state: ReaderState, command: CroneCommand): ReaderState = when {
        !command.isValid() || command.status != 0 -> Disconnecting
        state !is TransactionInitialized -> throw UnexpectedCommandError(state, command)
        else -> state.run {
            SelectPaymentApp(info, stats, configuration, transaction, command.toExtAppsList(), descriptors, context)
        }
    }
    /**
     * The selection answer is accepted only in SelectingPaymentApp, after the selection frame was
     * sent.
     */
    private fun onPaymentAppSelected(state: ReaderState, command: CroneCommand): ReaderState = when {
        !command.isValid() || command.status != 0 -> Disconnecting
        state !is SelectingPaymentApp -> throw UnexpectedCommandError(state, command)
        else -> state.run {
            PaymentAppSelected(info, stats, configuration, transaction, descriptors, context)
        }
    }
    /**
     * Any frame that arrives while the batch is between commands is buffered as an event. The
     * state switches to Standby, which RunCommand and BatchDone both accept.
     */
    private fun onOnlineAuthResponse(state: TransactionAuthBatch, context: CroneCommand?, command: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                state.commands, state.results, state.events.plus(command))
    }
    private fun onOnlineAuthResponse(state: TransactionAuthBatchStandby, context: CroneCommand?, command: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                state.commands, state.results, state.events.plus(command))
    }
    /**
     * For example, while waiting on a command sent with sequence 12, a digit frame with sequence 5
     * is buffered and the state stays waiting. The frame with sequence 12 is recorded as a result
     * and returns to TransactionAuthBatch for the next command. A null request never matches.
     */
    private fun onOnlineAuthResponse(state: TransactionAuthBatchWaiting, context: CroneCommand?, command: CroneCommand): ReaderState {
        return if (context != null && context.sequence == command.sequence) {
            TransactionAuthBatch(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                    state.commands, state.results.plus(command.rawData()), state.events)
        } else {
            TransactionAuthBatchWaiting(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig,
                    state.commands, state.results, state.events.plus(command), state.command)
        }
    }
    /**
     * This is the reader's completion frame. Before online authorization, it marks the transaction
     * canceled and moves to TransactionCanceledByReader; toPaymentMethod gets PaymentMethod.Chip
     * in initialization and app-selection states and no argument in PIN states. After online PIN
     * or a batch, it starts validation. While canceling, the frame is stored for replay.
     */
    private fun onTransactionCompleted(state: ReaderState, command: CroneCommand): ReaderState = when {
        state is TransactionInitialized -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is TransactionMessageFromReader -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is SelectPaymentApp -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is SelectingPaymentApp -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is PaymentAppSelected -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(PaymentMethod.Chip), listOf(command.rawData()), context)
        }
        state is PinEntrance -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is PinEntranceCanceledByReader -> state.run {
            TransactionCanceledByReader(info, stats, configuration, transaction.markCanceled(), descriptors, command.toPaymentMethod(), listOf(command.rawData()), context)
        }
        state is OnlinePinEntrance -> state.run {
            TransactionValidating(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        state is OnlinePinEntranceCanceledByReader -> state.run {
            TransactionValidating(info, stats, configuration, transaction.markCanceled(), transactionConfig, listOf(command.rawData()))
        }
        state is TransactionAuthBatchDone -> state.run {
            TransactionValidating(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        state is TransactionCanceling -> state.run {
            TransactionCanceling(info, stats, configuration, transaction, reason, showFailureMessage, command)
        }
        state is TransactionCanceled -> state.run {
            TransactionDeclined(info, stats, configuration, transaction, null, reason, showFailureMessage)
        }
        // In TransactionAuthRequired, a completion with status 0 throws. A non-zero status keeps
        // the frame in TransactionAuthCanceled, with the transaction marked canceled.
        state is TransactionAuthRequired -> when {
            command.status == 0 -> throw UnexpectedCommandError(state, command)
            else -> state.run {
                TransactionAuthCanceled(info, stats, configuration, transaction.markCanceled(), transactionConfig, command)
            }
        }
        state is TransactionValidating -> state
        state is TransactionValidated -> state
        else -> throw UnexpectedCommandError(state, command)
    }
    /**
     * Online PIN completion moves to TransactionAuthRequired with the frame bytes; the
     * canceled-by-reader path passes an extra true. Validation states ignore the frame.
     */
    private fun onOnlinePinCompleted(state: ReaderState, command: CroneCommand): ReaderState = when {
        state is OnlinePinEntrance -> state.run {
            TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()))
        }
        state is OnlinePinEntranceCanceledByReader -> state.run {
            TransactionAuthRequired(info, stats, configuration, transaction, transactionConfig, listOf(command.rawData()), true)
        }
        state is TransactionValidating -> state
        state is TransactionValidated -> state
        else -> throw UnexpectedCommandError(state, command)
    }
    /**
     * A card-status answer needs status 0 and exactly one data byte; anything else disconnects.
     */
    private fun onCardStatus(state: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 || command.size != 1 -> Disconnecting
        else -> {
            // Only byte 1 means inserted; 0 or any other value reads as not presented.
            val presence = when (command[0]) {
                1.toByte() -> CardPresenceState.CardInserted
                else -> CardPresenceState.NotPresented
            }

            when {
                state is WaitingCardStatus -> state.run {
                    CardPresentStatus(info, stats.copy(presence), configuration, transaction, transactionConfig, payload)
                }
                state is FetchingCardPresenceStats -> state.run {
                    Configured(info, stats.copy(presence), configuration)
                }
                // The scheduledFailure set by a cancel during the fetch moves into
                // TransactionInitializing, so it is applied when the init answer arrives.
                state is TransactionFetchingCardState -> state.run {
                    // the state's own pending command, not the one just received
                    TransactionInitializing(info, stats.copy(presence), configuration, transaction, descriptors, context, this.command, scheduledFailure)
                }
                state is Disconnecting -> state
                else -> throw UnexpectedCommandError(state, command)
            }
        }
    }
    /**
     * Presence is updated only in idle and initialization states; in every other state the event
     * is ignored.
     */
    private fun onCardPresented(state: ReaderState, presence: CardPresenceState): ReaderState {
        val current = when {
            state is Ready -> state.run {
                Ready(info, stats.copy(presence), configuration)
            }
            state is WaitingForAmount -> state.run {
                WaitingForAmount(info, stats.copy(presence), configuration)
            }
            state is TransactionInitializing -> state.run {
                TransactionInitializing(info, stats.copy(presence), configuration, transaction, descriptors, context, command, scheduledFailure)
            }
            state is TransactionInitialized -> state.run {
                TransactionInitialized(info, stats.copy(presence), configuration, transaction, descriptors, context)
            }
            state is TransactionMessageFromReader -> state.run {
                TransactionMessageFromReader(info, stats.copy(presence), configuration, transaction, message, descriptors, context)
            }
            else -> state
        }

        return current
    }
    /**
     * Handles the gratuity answer. Status 0 gives the parsed amount with status Ok. The timeout or
     * cancel code gives amount 0 with Timeout or Canceled. Any other code gives GeneralError. If
     * the request was being canceled, the answer declines with the cancel reason.
     */
    private fun onCaptureGratuity(s: ReaderState, response: CroneCommand): ReaderState {
        return if (s is DatecsReader.State.WaitingForGratuity) {
            val gratuity = if (response.status == 0) response.toGratuityAmount() else 0L
            val status = when (response.status) {
                0 -> GratuityManager.GratuityStatus.Ok
                GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
                GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled

                else -> GratuityManager.GratuityStatus.GeneralError
            }
            DatecsReader.State.GratuityProvided(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                s.requestType,
                gratuity,
                status
            )
        } else if (s is DatecsReader.State.CancelingGratuityRequest) {
            DatecsReader.State.TransactionDeclined(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                null,
                s.reason
            )
        } else {
            s
        }
    }
    /**
     * Card removal sets presence to NotPresented without a status check, and only in the listed
     * states. CardPresentStatus keeps its type, so RemoveCard still applies afterwards.
     */
    private fun onCardRemoved(s: ReaderState, response: CroneCommand): ReaderState {
        return if (s is DatecsReader.State.CardPresentStatus) {
            DatecsReader.State.CardPresentStatus(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload
            )
        } else if (s is DatecsReader.State.Ready) {
            DatecsReader.State.Ready(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration
            )
        } else if (s is DatecsReader.State.WaitingForAmount) {
            DatecsReader.State.WaitingForAmount(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration
            )
        } else if (s is DatecsReader.State.TransactionInitializing) {
            DatecsReader.State.TransactionInitializing(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.descriptors,
                s.context,
                s.command,
                s.scheduledFailure
            )
        } else if (s is DatecsReader.State.ShowingRemoveCardMessage) {
            DatecsReader.State.ShowingRemoveCardMessage(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload,
                s.command
            )
        } else if (s is DatecsReader.State.RemoveCardMessageShown) {
            DatecsReader.State.RemoveCardMessageShown(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.transactionConfig,
                s.payload
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats.copy(CardPresenceState.NotPresented),
                s.configuration,
                s.transaction,
                s.message,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }
    /**
     * Handles the barcode-scanner answer with a matching sequence. An invalid or failed answer
     * disconnects; success moves to ConfigurationStarting, which displays the configuration
     * message. Frames with another sequence are ignored.
     */
    private fun onInitBarcodeScanner(
        s: DatecsReader.State.EnableBarcodeScanner,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return if (command?.sequence == response.sequence) {
            if (!response.isValid() || response.status != 0) {
                DatecsReader.State.Disconnecting
            } else {
                DatecsReader.State.ConfigurationStarting(s.info, s.message, s.configurationContext)
            }
        } else {
            s
        }
    }
    /**
     * With status 0, the insert-card message is shown from initialized or message states. A
     * non-zero status is ignored.
     */
    private fun onTryOtherInterface(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                s.descriptors,
                s.context
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }
    /**
     * Try-other-card moves to a message state only from TransactionInitialized.
     */
    private fun onTryOtherCard(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                s.descriptors,
                s.context
            )
        } else {
            s
        }
    }
    /**
     * A device CVM request is accepted from the initialized state or another message state. If the
     * message is already the CVM one, the same state instance is returned.
     */
    private fun onDeviceCvmRequired(s: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return s
        return if (s is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                s.info,
                s.stats,
                s.configuration,
                s.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                s.descriptors,
                s.context
            )
        } else if (s is DatecsReader.State.TransactionMessageFromReader) {
            if (s.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired)
                DatecsReader.State.TransactionMessageFromReader(
                    s.info,
                    s.stats,
                    s.configuration,
                    s.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    s.descriptors,
                    s.context
                ) else s
        } else s
    }
    private inline fun <reified T : ReaderState> doSendIfInState(s: ReaderState, command: ReaderCommand) {
        if (s is T) doSend(command) else logger.d("Command: $command was dropped. Condition is not met.")
    }
    /**
     * Sends any reader command immediately, converted to a frame with the next sequence number.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderTouchV1Transport.Command.Send(toCroneCommand(command, sequence.nextValue())))
    }
    /**
     * Returns the state unchanged when not connected, so actions arriving during connect or
     * disconnect are dropped. Otherwise it throws.
     */
    private fun throwIfConnected(s: ReaderState, action: Action): ReaderState {
        return if (isConnected(s)) throw ActionNotSupportedError(s, action) else s
    }
    /**
     * Connected means anything but Disconnecting, Disconnected, AttachedToTransport and
     * Connecting. Initial, Unknown and Invalid count as connected here.
     */
    private fun isConnected(s: ReaderState): Boolean {
        return s !is DatecsReader.State.Disconnecting
                && s !is DatecsReader.State.Disconnected
                && s !is DatecsReader.State.AttachedToTransport
                && s !is DatecsReader.State.Connecting
    }
    /**
     * These are all the inputs to the reducer. The toString overrides show only a name and, for
     * transaction actions, the id, so the action part of each log line carries no payloads.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String {
                return "Connect"
            }
        }

        object TransportReady : Action() {
            override fun toString(): String {
                return "TransportReady"
            }
        }

        /**
         * request is null for frames replayed by mutate, so batch handlers find no sequence to
         * match against.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString(): String {
                return "Response"
            }
        }

        /**
         * Wraps commands that have no Action of their own; the Request reducer decides whether
         * they are sent.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String {
                return "Request"
            }
        }

        object CommandTimeout : Action() {
            override fun toString(): String {
                return "CommandTimeout"
            }
        }

        object CommandNotSent : Action() {
            override fun toString(): String {
                return "CommandNotSent"
            }
        }

        object TransportDisconnected : Action() {
            override fun toString(): String {
                return "TransportDisconnected"
            }
        }

        object InvalidTransport : Action() {
            override fun toString(): String {
                return "InvalidTransport"
            }
        }

        object Disconnect : Action() {
            override fun toString(): String {
                return "Disconnect"
            }
        }

        class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString(): String {
                return "ConfigurationStart"
            }
        }

        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String {
                return "FinishConfigurationCommand"
            }
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String {
                return "ConfigurationFailed"
            }
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String {
                return "ConfigurationDone"
            }
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String {
                return "SetNotConfiguredState"
            }
        }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String {
                return "UpdateDescriptorsBatch"
            }
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String {
                return "UpdateDescriptorsDone"
            }
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String {
                // This is the only toString here that includes a field value: the error.
                return "UpdateDescriptorsFailed [$error]"
            }
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String {
                return "SetReady"
            }
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String {
                return "SetWaitingForAmount"
            }
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String {
                return "StartTransaction[${transaction.id}]"
            }
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String {
                return "TransactionApproved[$id]"
            }
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String {
                return "DescriptorFetcherBatch"
            }
        }

        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String {
                return "SetHasDescriptors"
            }
        }
    
        class DescriptorFetcherFailed(
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "DescriptorFetcherFailed"
        }

        class RequestGratuity(

            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val command: ParametrisedCommand.Builder
        ) : Action() {

            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(

            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {

            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class FailGratuity(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(

            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(

            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(
            val id: UUID,
            val option: InstallmentOption
        ) :
            Action() {

            override fun toString() = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) :
            Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) :
            Action() {

            override fun toString() = "FailInstallment[$id]"
        }

        class InitTransaction(
            val command: ParametrisedCommand.Builder,
            val context: String
        ) : Action() {

            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "InitTransactionFailed"
        }


        class SelectExtApp(

            val id: UUID,
            val command: TransactionsInitializer.Command.SelectExtApp
        ) : Action() {

            override fun toString() = "SelectExtApp"
        }

        class RequestAuth(

            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) : Action() {

            override fun toString() = "RequestAuth[$id]"
        }

        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) :
            Action() {

            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(
            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "UpdateTransaction"
        }

        class TransactionAuthorizerBatch(

            val id: UUID,
            commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig
        ) : Action() {

            /**
             * The constructor parameter is exposed as a read-only property for the authorizer
             * batch state.
             */
            val commands: List<ParametrisedCommand> = commands

            override fun toString() = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(

            val id: UUID
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$id]"
        }


        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$id]"
        }


        class TransactionAuthorizerFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFailed[$id]"
        }

        class SetTransactionValidated(

            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {

            override fun toString() = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(
            val transaction: TransactionInfo
        ) : Action() {

            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(

            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(

            val id: UUID,
            val signature: Signature
        ) :
            Action() {
            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureUploaded(

            val id: UUID,
            val cardPaymentUUID: String
        ) :
            Action() {

            override fun toString() = "TransactionSignatureUploaded[$id]"
        }

        class TransactionSignatureFailed(

            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {

            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(

            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : Action() {

            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {

            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(

            val transactionId: UUID
        ) : Action() {

            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {

            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(
            val transactionId: UUID
        ) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }


        class SetUpdating(
            val message: String
        ) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext
        ) :
            Action() {
            /**
             * The constructor parameter is exposed as a read-only property and becomes the command
             * list of the InProgress status.
             */
            val commands: List<ParametrisedCommand> = commands

            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(
            val error: UpdateReaderError
        ) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
}
}
