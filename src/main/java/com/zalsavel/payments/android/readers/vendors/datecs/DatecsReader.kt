/*
 * Defines the closed set of states a Datecs reader can be in, from connecting and waking through
 * key verification, pairing, configuration and software update to each step of a card payment.
 * Every state has read-only fields that hold what that step needs. Each state also implements the
 * ReaderState kind or manager-state interface of the component that watches that step, so a
 * watcher picks out its states by interface, not by class. The three abstract bases nest by how
 * much is known: Identified holds the reader's info, ConnectedState holds info, stats and
 * configuration, and TransactionState adds the running transaction. Some states implement two
 * interfaces, so a single state is seen by two watchers at once.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.payment.CardPaymentApp
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.ThankYouMessageState
import com.zalsavel.payments.android.payment.TransactionApprovedMessageState
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.PaymentCanceledMessageState
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.payment.TransactionValidatorState
import com.zalsavel.payments.android.payment.TransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * A Datecs reader (V1, V2 or the integrated Touch pinpad). Its states carry what each step of the
 * connection, configuration, software update and payment conversation needs, and each implements
 * the kind of ReaderState, and the state-manager interface, that watches that step.
 */
internal interface DatecsReader : Reader {
    /**
     * Sealed, so every subclass is declared in this file and a `when` over State can be
     * exhaustive. Adding a state therefore makes such a `when` incomplete until the new state is
     * handled.
     */
    sealed class State : ReaderState {
        /** A state after GetInfo: its info is reported as the reader's. */
        abstract class Identified(private val info: CardReaderInfo) : State() {
            /**
             * A plain function, not an override. ConnectedState declares its own getInfo and does
             * not extend Identified, so code that reads info from an arbitrary state has to check
             * for both bases.
             */
            fun getInfo(): CardReaderInfo = info
        }

        /** A configured reader's state, with its stats and configuration. */
        abstract class ConnectedState(
            private val info: CardReaderInfo,
            private val stats: CardReaderStats,
            private val configuration: ReaderConfiguration
        ) : State() {
            /**
             * The configured reader's info. It is unrelated to Identified.getInfo, so a check for
             * Identified never matches a ConnectedState.
             */
            fun getInfo(): CardReaderInfo = info
            /**
             * Only ConnectedState and its subclasses expose stats this way. FetchingBatteryStats
             * and FetchingCardPresenceStats hold stats in their own public fields instead.
             */
            fun getStats(): CardReaderStats = stats
            /**
             * Every configured, update and transaction state returns the configuration it was
             * built with, so later steps read it from whatever state they are handed.
             */
            fun getConfiguration(): ReaderConfiguration = configuration
        }

        /** A state of a payment running on the reader. */
        abstract class TransactionState(
            info: CardReaderInfo,
            stats: CardReaderStats,
            configuration: ReaderConfiguration,
            private val transaction: TransactionInfo
        ) : ConnectedState(info, stats, configuration) {
            /**
             * Every payment state, from TransactionStarted to PaymentCanceledMessageShown, exposes
             * the transaction through this getter, because all of them extend TransactionState.
             */
            fun getTransaction(): TransactionInfo = transaction
        }

        /** Not connected yet. */
        data object Initial : State(), ReaderState.Initial

        /** The transport is opening the connection. */
        data object AttachedToTransport : State(), ReaderState.Connecting

        /**
         * Implements ReaderState.Connecting, as AttachedToTransport does, so watchers of that kind
         * see both as one phase and only the class tells the two apart.
         */
        data object Connecting : State(), ReaderState.Connecting

        /** Connected; the reader's info is asked for next. */
        data object Unknown : State(), ReaderState.Unknown

        /**
         * A data object, so it has one instance; equality and toString come from Kotlin, and it
         * can be compared with == or matched with `is`.
         */
        data object Disconnecting : State(), ReaderState.Disconnecting

        /**
         * Carries nothing, so no info, stats or configuration from earlier states remains
         * reachable once this state is reported.
         */
        data object Disconnected : State(), ReaderState.Disconnected

        /** The reader answered with info it cannot be used with. */
        data object Invalid : State(), ReaderState.Invalid

        /**
         * Reported as its own ReaderState kind, FallingInSleep, which is separate from the
         * Sleeping kind used by Sleeping and DeepSleep.
         */
        data object FallingInSleep : State(), ReaderState.FallingInSleep

        /** V2 asleep, with the CN value read from the reader to build its wake-up chain. */
        class Sleeping(val cnValue: ByteArray) :
            State(), ReaderState.Sleeping

        /**
         * Counts as ReaderState.Sleeping, like Sleeping, but unlike Sleeping it carries no
         * cnValue.
         */
        data object DeepSleep : State(), ReaderState.Sleeping

        /** V2 being woken up with the wake-up chain built from cnValue. */
        class WakingUp(val cnValue: ByteArray) :
            State(), ReaderState.WakingUp

        /**
         * Holds a ready wake-up chain, while WakingUp holds only the CN value. Both implement
         * ReaderState.WakingUp. Like Sleeping and WakingUp, this is a plain class holding a
         * ByteArray, so two instances with equal bytes are not equal.
         */
        class AwaitingAwake(val wakeUpChain: ByteArray) :
            State(), ReaderState.WakingUp

        /** V2 connected, the key of its secure channel not yet verified. */
        data object Unauthorized : State()

        /**
         * Carries the ChannelEncryption whose key is being checked. Like the other key and pairing
         * states it implements only State, with no narrower ReaderState kind, so watchers matching
         * on those kinds do not react to it.
         */
        class VerifyKey(val encryption: ChannelEncryption) :
            State()

        /**
         * A data object with no payload: the state does not say why the key was found invalid.
         */
        data object InvalidKey : State()

        /** The reader's public key, after StartPairing. */
        class PairingStarted(val status: Byte, val key: ByteArray) :
            State()

        /**
         * Holds the confirm bytes as a raw ByteArray, so equality between two instances is by
         * reference.
         */
        class ConfirmShared(val confirm: ByteArray) :
            State()

        /**
         * Holds the nonce bytes. Like ConfirmShared, it is a plain class rather than a data class.
         */
        class NonceShared(val nonce: ByteArray) :
            State()

        /**
         * Carries no check value; the value itself is not stored in this state.
         */
        data object DisplayingCheckValue : State()

        /**
         * CheckValueConfirmed, CheckValueRejected and CheckValueTimeout are separate singletons,
         * so the outcome is read from which object is reported.
         */
        data object CheckValueConfirmed : State()

        /**
         * A rejection is kept apart from a timeout by being a different object. Neither one
         * carries a reason.
         */
        data object CheckValueRejected : State()

        /**
         * Has no payload, so nothing in this state records how long the wait lasted.
         */
        data object CheckValueTimeout : State()

        /**
         * Carries no cause, and implements no ReaderState kind beyond State itself.
         */
        data object PairingFailed : State()

        /**
         * The end state of pairing. Like the other pairing states, it implements only State.
         */
        data object PairingFinished : State()

        /**
         * The first Identified state shown here. It carries only info and marks the reader as
         * ReaderState.NotConfigured.
         */
        class NotConfigured(info: CardReaderInfo) :
            Identified(info), ReaderState.NotConfigured

        /**
         * Implements the base ReaderConfigurator.State, not Started, so it exposes neither
         * getConfigurationContext nor its own fields through the interface. The message and
         * context are public fields read straight from this class.
         */
        class ConfigurationStarting(info: CardReaderInfo, val message: String, val configurationContext: ReaderConfigurator.ConfigurationContext) :
            Identified(info), ReaderConfigurator.State

        /**
         * Has the same fields and interface as ConfigurationStarting, so only the class separates
         * the barcode-scanner step from the start step.
         */
        class EnableBarcodeScanner(info: CardReaderInfo, val message: String, val configurationContext: ReaderConfigurator.ConfigurationContext) :
            Identified(info), ReaderConfigurator.State

        /**
         * Keeps the context private and hands it out through the Started interface's getter, so
         * watchers get it without knowing this class.
         */
        class ConfigurationStarted(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext) :
            Identified(info), ReaderConfigurator.State.Started {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
        }

        /**
         * Holds the commands of one batch and the results collected so far, plus a context string,
         * all as lists exposed through ReaderConfigurator.State.Batch.
         */
        class ConfigurationBatch(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext, private val commands: List<ParametrisedCommand>, private val results: List<ByteArray>, private val context: String) :
            Identified(info), ReaderConfigurator.State.Batch {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
            override fun getCommands(): List<ParametrisedCommand> = commands
            override fun getResults(): List<ByteArray> = results
            override fun getContext(): String = context
        }

        /**
         * Like ConfigurationBatch but without commands, so a watcher of BatchResult sees only the
         * results and the context.
         */
        class ConfigurationResult(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext, private val results: List<ByteArray>, private val context: String) :
            Identified(info), ReaderConfigurator.State.BatchResult {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
            override fun getResults(): List<ByteArray> = results
            override fun getContext(): String = context
        }

        /**
         * Carries the outcome of the configuration exchange: named commands keyed by name, the
         * software update and the PIN-bypass support, each exposed through CommunicationFinished.
         */
        class ConfigurationCommunicationFinished(info: CardReaderInfo, private val namedCommands: Map<String, NamedCommand>, private val softwareUpdate: ReaderSoftwareUpdate, private val pinByPassSupport: PinByPassSupported) :
            Identified(info), ReaderConfigurator.State.CommunicationFinished {
            override fun getNamedCommands(): Map<String, NamedCommand> = namedCommands
            override fun getSoftwareUpdate(): ReaderSoftwareUpdate = softwareUpdate
            override fun getPinByPassSupport(): PinByPassSupported = pinByPassSupport
        }

        /** The failure text is shown on the reader before Failed. */
        class ConfigurationFailing(info: CardReaderInfo, val error: ReaderConfigurator.Error, val message: String) :
            Identified(info), ReaderConfigurator.State

        /**
         * Exposes only the error. Any message text that ConfigurationFailing carried is not part
         * of this state.
         */
        class ConfigurationFailed(info: CardReaderInfo, private val error: ReaderConfigurator.Error) :
            Identified(info), ReaderConfigurator.State.Failed {
            override fun getError(): ReaderConfigurator.Error = error
        }

        /**
         * An Identified state, so it holds configuration but no stats. It gives watchers of
         * DatecsUpdateDescriptorsFetcher.State.Fetch the configuration to fetch with.
         */
        class FetchUpdateDescriptors(info: CardReaderInfo, private val configuration: ReaderConfiguration) :
            Identified(info), DatecsUpdateDescriptorsFetcher.State.Fetch {
            override fun getConfiguration(): ReaderConfiguration = configuration
        }

        /**
         * Mirrors ConfigurationBatch for update descriptors: commands, results so far and a
         * context string, plus the configuration, all through the fetcher's Batch interface.
         */
        class FetchUpdateDescriptorsBatch(info: CardReaderInfo, private val configuration: ReaderConfiguration, private val commands: List<ParametrisedCommand>, private val results: List<ByteArray>, private val context: String) :
            Identified(info), DatecsUpdateDescriptorsFetcher.State.Batch {
            override fun getConfiguration(): ReaderConfiguration = configuration
            override fun getCommands(): List<ParametrisedCommand> = commands
            override fun getResults(): List<ByteArray> = results
            override fun getContext(): String = context
        }

        /**
         * Extends Identified, not ConnectedState, although it already has configuration and stats.
         * Its stats are reachable only through this class's own field, not through getStats.
         */
        class FetchingBatteryStats(info: CardReaderInfo, val configuration: ReaderConfiguration, val stats: CardReaderStats) :
            Identified(info), ReaderState.Configuring

        /**
         * Same shape and kind, ReaderState.Configuring, as FetchingBatteryStats. Only the class
         * tells the card-presence step from the battery step.
         */
        class FetchingCardPresenceStats(info: CardReaderInfo, val configuration: ReaderConfiguration, val stats: CardReaderStats) :
            Identified(info), ReaderState.Configuring

        /**
         * The first ConnectedState. From here on, info, stats and configuration are read through
         * the base getters.
         */
        class Configured(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /**
         * Counts as ReaderState.Configured, not Ready, so watchers of Ready do not see the reader
         * as ready until Ready itself is reported. The message is a public field.
         */
        class SwitchingToReady(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val message: String) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /**
         * Like SwitchingToReady: it stays Configured while carrying the message for the switch to
         * WaitingForAmount.
         */
        class SwitchingToWaitingForAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val message: String) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /**
         * Still ReaderState.Configured rather than an update state. UpdateReaderStates watchers
         * only see the update from UpdateStarted onward.
         */
        class SwitchingToUpdating(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val message: String) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /**
         * Implements both ReaderState.Ready and TransactionReaderStates.ReadyForTransaction, so
         * payment code accepts this state as well as WaitingForAmount.
         */
        class Ready(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction

        /**
         * Shares ReadyForTransaction with Ready. A check for that interface matches both, while
         * ReaderState.WaitingForAmount singles this one out.
         */
        class WaitingForAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), ReaderState.WaitingForAmount, TransactionReaderStates.ReadyForTransaction

        /**
         * UpdateStarted, UpdateBatch and UpdateBatching all implement UpdateReaderStates.Started,
         * so update watchers see them as one phase.
         */
        class UpdateStarted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Started

        /**
         * Carries nothing beyond the connected fields; the commands of the batch are not held in
         * this state.
         */
        class UpdateBatch(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Started

        /** An update command is on its way; a payment asked for meanwhile waits in transaction. */
        class UpdateBatching(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val command: ParametrisedCommand.Builder, val transaction: TransactionInfo? = null) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Started

        /**
         * The first of the three states reported as UpdateReaderStates.Rebooting; UpdateRebooting
         * and UpdateReconnecting are the others.
         */
        class UpdateApplying(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Rebooting

        /**
         * The command builder is nullable, so this state can be built with no command attached.
         */
        class UpdateRebooting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val command: ParametrisedCommand.Builder?) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Rebooting

        /**
         * Counts as Rebooting, like UpdateApplying and UpdateRebooting, so watchers of that kind
         * see no separate reconnect step.
         */
        class UpdateReconnecting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Rebooting

        class UpdateFailed(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, private val error: UpdateReaderError) :
            ConnectedState(info, stats, configuration), UpdateReaderStates.Failed {
            /**
             * The only update state that exposes an error, through UpdateReaderStates.Failed.
             */
            override fun getError(): UpdateReaderError = error
        }

        /**
         * The first TransactionState; it implements TransactionReaderStates.TransactionStarted and
         * adds nothing to the base fields.
         */
        class TransactionStarted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.TransactionStarted

        /**
         * Holds the request type behind the GratuityManager.State getter, and keeps the
         * CroneCommand in a public field that only code aware of this class can read.
         */
        class WaitingForGratuity(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val requestType: GratuityRequestType, val command: CroneCommand) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State {
            override fun getRequestType(): GratuityRequestType = requestType
        }

        /**
         * Keeps the failure reason as a public field. The interface exposes only the request type.
         */
        class CancelingGratuityRequest(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val requestType: GratuityRequestType, val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State {
            override fun getRequestType(): GratuityRequestType = requestType
        }

        class GratuityProvided(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val requestType: GratuityRequestType, val gratuityAmount: Long, val gratuityStatus: GratuityManager.GratuityStatus) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State.GratuityProvided {
            /**
             * Exposes the kind of gratuity request that was answered.
             */
            override fun getRequestType(): GratuityRequestType = requestType
            /**
             * Returns gratuityAmount as a Long, so the value comes back unchanged.
             */
            override fun getGratuity(): Long = gratuityAmount
            /**
             * The status is handed back as it was given to the constructor.
             */
            override fun getStatus(): GratuityManager.GratuityStatus = gratuityStatus
        }

        /**
         * The optional failure defaults to null. The error and request type go through the
         * ShowingError interface, and the message is a public field.
         */
        class ShowingGratuityErrorMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val requestType: GratuityRequestType, private val error: GratuityValueError, val message: String, val failure: TransactionFailureReason? = null) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State.ShowingError {
            override fun getRequestType(): GratuityRequestType = requestType
            override fun getError(): GratuityValueError = error
        }

        /**
         * Implements TransactionReaderStates.RequestingGratuity.GratuityValueInvalid, not a
         * GratuityManager state, so the invalid value reaches payment watchers rather than the
         * gratuity manager.
         */
        class GratuityErrorMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val requestType: GratuityRequestType, private val error: GratuityValueError) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.RequestingGratuity.GratuityValueInvalid {
            override fun getRequestType(): GratuityRequestType = requestType
            override fun getError(): GratuityValueError = error
        }

        /**
         * No amount is stored here. The state only marks, through
         * GratuityManager.State.HasGratuityValue, that a gratuity value exists.
         */
        class HasGratuityValue(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State.HasGratuityValue

        /**
         * Holds the installment options offered. An empty list is passed through unchanged, since
         * the getter returns the list as given.
         */
        class WaitingForInstallment(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val options: List<InstallmentOption>) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State.WaitingForInstallment {
            override fun getOptions(): List<InstallmentOption> = options
        }

        /**
         * Unlike ShowingGratuityErrorMessage, failure has no default, so every caller must pass
         * it, even if only as null.
         */
        class ShowingWaitingForInstallmentMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val options: List<InstallmentOption>, val message: String, val failure: TransactionFailureReason?) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State {
            override fun getOptions(): List<InstallmentOption> = options
        }

        /**
         * Exposes the one chosen option through InstallmentManager.State.InstallmentSelected.
         */
        class InstallmentSelected(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val option: InstallmentOption) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State.InstallmentSelected {
            override fun getOption(): InstallmentOption = option
        }

        /**
         * Marks that the amount is final, through TransactionReaderStates.HasFinalAmount, without
         * storing the amount apart from the transaction.
         */
        class HasFinalAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.HasFinalAmount

        /**
         * Pairs the batch commands with the results so far, like the configuration and update
         * batches, through DatecsDescriptorsFetcherStates.Batch.
         */
        class FetchDescriptorsBatch(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val commands: List<ParametrisedCommand>, private val results: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), DatecsDescriptorsFetcherStates.Batch {
            override fun getCommands(): List<ParametrisedCommand> = commands
            override fun getResults(): List<ByteArray> = results
        }

        /**
         * Reported as TransactionReaderStates.Failing, carrying why the descriptor fetch stopped.
         */
        class FetchDescriptorsCanceled(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }

        /**
         * Exposes the fetched descriptors. Later states down to PIN entry keep them as descriptors
         * fields.
         */
        class HasDescriptors(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val descriptors: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.HasDescriptors {
            override fun getDescriptors(): List<ByteArray> = descriptors
        }

        /**
         * scheduledFailure defaults to null. A non-null value is kept alongside the running
         * command until a later state picks it up.
         */
        class TransactionInitializing(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val descriptors: List<ByteArray>, val context: String, val command: CroneCommand, val scheduledFailure: TransactionFailureReason? = null) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.Initializing

        /**
         * Has exactly the fields and interface of TransactionInitializing, so watchers of
         * Initializing cannot tell the card-state fetch apart by interface.
         */
        class TransactionFetchingCardState(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val descriptors: List<ByteArray>, val context: String, val command: CroneCommand, val scheduledFailure: TransactionFailureReason? = null) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.Initializing

        /**
         * Drops the command and scheduledFailure, keeping only descriptors and context.
         */
        class TransactionInitialized(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.Initialized

        /**
         * Carries no reason; only the InitializationFailed interface marks the outcome.
         */
        class TransactionInitializationFailed(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.InitializationFailed

        /**
         * Exposes the card's payment apps through SelectExtApp, and keeps descriptors and context
         * as public fields for the following steps.
         */
        class SelectPaymentApp(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val apps: List<CardPaymentApp>, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.SelectExtApp {
            override fun getApps(): List<CardPaymentApp> = apps
        }

        /**
         * Counts as Initializing again, so a watcher sees app selection as part of initialisation.
         */
        class SelectingPaymentApp(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val command: CroneCommand, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.Initializing

        /**
         * Reported as Initialized, like TransactionInitialized, and with the same descriptors and
         * context fields.
         */
        class PaymentAppSelected(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionsInitializer.State.Initialized

        class TransactionMessageFromReader(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val message: TransactionPaymentMessagesManager.MessageType, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionPaymentMessagesManager.State.MessageFromReader {
            /**
             * Returns the message type that
             * TransactionPaymentMessagesManager.State.MessageFromReader expects.
             */
            override fun getMessage(): TransactionPaymentMessagesManager.MessageType = message
        }

        class TransactionConfirmedByReader(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val descriptors: List<ByteArray>, val paymentMethod: PaymentMethod, val events: List<ByteArray>, private val context: String) :
            TransactionState(info, stats, configuration, transaction), DatecsTransactionsInitializer.State.TransactionConfirmed {
            /**
             * Descriptors and context are private here. Unlike the earlier states, they reach
             * watchers only through the TransactionConfirmed getters.
             */
            override fun getDescriptors(): List<ByteArray> = descriptors
            override fun getContext(): String = context
            /**
             * Maps paymentMethod to the interface's getMethod.
             */
            override fun getMethod(): PaymentMethod = paymentMethod
            /**
             * getResponse returns the events list, so the reader's raw event bytes are the
             * response.
             */
            override fun getResponse(): List<ByteArray> = events
        }

        class TransactionCanceledByReader(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val descriptors: List<ByteArray>, val paymentMethod: PaymentMethod, val events: List<ByteArray>, private val context: String) :
            TransactionState(info, stats, configuration, transaction), DatecsTransactionsInitializer.State.TransactionCanceled {
            /**
             * TransactionCanceledByReader has the same fields and getters as
             * TransactionConfirmedByReader; only the interface, TransactionCanceled, differs.
             */
            override fun getDescriptors(): List<ByteArray> = descriptors
            override fun getContext(): String = context
            /**
             * Reports the method in use when the reader canceled.
             */
            override fun getMethod(): PaymentMethod = paymentMethod
            /**
             * The events returned here are the bytes the reader sent with its cancel.
             */
            override fun getResponse(): List<ByteArray> = events
        }

        class PinEntrance(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance {
            /**
             * The number of PIN digits. The three PinEntrance classes share this interface, so
             * only their class tells who canceled.
             */
            override fun getDigits(): Int = digits
        }

        class PinEntranceCanceledByApp(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance {
            /**
             * Same digits and interface as PinEntrance. A watcher of
             * TransactionReaderStates.PinEntrance sees no cancel unless it checks the class.
             */
            override fun getDigits(): Int = digits
        }

        class PinEntranceCanceledByReader(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, val descriptors: List<ByteArray>, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance {
            /**
             * Like PinEntranceCanceledByApp, except that the class records the reader as the one
             * that canceled.
             */
            override fun getDigits(): Int = digits
        }

        class WrongPinEntered(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val descriptors: List<ByteArray>, val lastRetry: Boolean, val context: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.WrongPin {
            /**
             * Maps lastRetry to getLastAttempt; true means the attempt just failed was the last
             * allowed one.
             */
            override fun getLastAttempt(): Boolean = lastRetry
        }

        /** The reader asks for online authorisation; events are its messages for the back-end. */
        class TransactionAuthRequired(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, override val transactionConfig: TransactionConfig, val events: List<ByteArray>, val restart: Boolean = false, val isAuthTimeout: Boolean = false) :
            TransactionState(info, stats, configuration, transaction), TransactionAuthorizerState.Required {
            /**
             * Maps events to the authorizer's response property.
             */
            override val response: List<ByteArray>
                get() = events
            
            /** The reader already stopped the transaction, after canceling online PIN entry. */
            val isTxStopped: Boolean
                get() = restart || isAuthTimeout
        }

        /**
         * Here events are CroneCommand objects, not the raw ByteArray events of
         * TransactionAuthRequired.
         */
        class TransactionAuthBatch(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val commands: List<ParametrisedCommand>, override val results: List<ByteArray>, val events: List<CroneCommand>) :
            TransactionState(info, stats, configuration, transaction), TransactionAuthorizerState.Batch

        /**
         * Same fields and TransactionAuthorizerState.Batch interface as TransactionAuthBatch, so
         * only the class marks the standby step.
         */
        class TransactionAuthBatchStandby(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val commands: List<ParametrisedCommand>, override val results: List<ByteArray>, val events: List<CroneCommand>) :
            TransactionState(info, stats, configuration, transaction), TransactionAuthorizerState.Batch

        class TransactionAuthBatchWaiting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val commands: List<ParametrisedCommand>, val results: List<ByteArray>, val events: List<CroneCommand>, val command: ParametrisedCommand.Builder) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Authorizing {
            /**
             * Leaves the Authorizer Batch interface for TransactionReaderStates.Authorizing,
             * keeping commands, results, events and the next command builder as public fields.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class TransactionAuthBatchDone(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Authorizing {
            /**
             * Carries only the transaction config. The batch data of the waiting state is not
             * kept.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class TransactionAuthCanceled(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val event: CroneCommand) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Authorizing {
            /**
             * Keeps the one CroneCommand event that came with the cancel.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class OnlinePinEntrance(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, private val transactionConfig: TransactionConfig) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance, TransactionReaderStates.Authorizing {
            /**
             * Implements both PinEntrance and Authorizing, so this state is seen by PIN watchers
             * and authorisation watchers alike.
             */
            override fun getDigits(): Int = digits
            /**
             * Exposes the config so authorisation watchers can use this state as they would the
             * other Authorizing states.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class OnlinePinEntranceCanceledByApp(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, private val transactionConfig: TransactionConfig) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance, TransactionReaderStates.Authorizing {
            /**
             * Same digits and config as OnlinePinEntrance; only the class marks the app as the one
             * that canceled.
             */
            override fun getDigits(): Int = digits
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class OnlinePinEntranceCanceledByReader(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, private val transactionConfig: TransactionConfig) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance, TransactionReaderStates.Authorizing {
            /**
             * Like the app-canceled variant, reported as both PinEntrance and Authorizing.
             */
            override fun getDigits(): Int = digits
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        class TransactionValidating(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val events: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Validating, TransactionValidatorState.Validating {
            /**
             * Implements both TransactionReaderStates.Validating and
             * TransactionValidatorState.Validating, so one state serves the payment watcher and
             * the validator.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * getResults returns the events, which are the reader's raw bytes to validate.
             */
            override fun getResults(): List<ByteArray> = events
        }

        class TransactionValidated(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Approved, TransactionValidatorState.Validated {
            /**
             * Counts as TransactionReaderStates.Approved as well as Validated, so payment watchers
             * see approval as soon as validation ends.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class TransactionApproved(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Approved {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * TransactionApproved carries the same config and payload as TransactionValidated, but
             * implements only Approved.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class SignatureCollecting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Collecting {
            /**
             * SignatureCollecting adds the merchant info and a message to the approved payload,
             * for TransactionSignatureCollectorState.Collecting.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class SignatureCollected(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, private val signature: Signature) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Collected {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
            /**
             * The collected signature. It stays with this state and is not carried into
             * SignatureUploaded.
             */
            override fun getSignature(): Signature = signature
        }

        class SignatureUploaded(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, private val cardPaymentUUID: String) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Uploaded {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
            /**
             * The card payment UUID is a plain String, returned unchanged.
             */
            override fun getCardPaymentUUID(): String = cardPaymentUUID
        }

        class SignatureCanceled(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Canceled {
            /**
             * SignatureCanceled keeps config, merchant info and payload but no signature.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class DisplayApprovedMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ShowingApprovedMessage {
            /**
             * DisplayApprovedMessage and ShowingApprovedMessage implement the same interface; the
             * former also carries the message text.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class ShowingApprovedMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ShowingApprovedMessage {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * Has the same getters as DisplayApprovedMessage but no message field.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class ApprovedMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ApprovedMessageShown {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * ApprovedMessageShown is the only state here implementing
             * TransactionApprovedMessageState.ApprovedMessageShown.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class WaitingCardStatus(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.WaitingCardStatus {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * WaitingCardStatus and the following card-removal states all carry the config and
             * payload from approval.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class CardPresentStatus(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.CardStatus {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * Implements RemoveCardState.CardStatus. It has no field for card presence, so the
             * class itself is the status.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class ShowingRemoveCardMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload, val command: RemoveCardCommand.ShowRemoveCardMessage) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.RemoveCard {
            /**
             * Reported as TransactionReaderStates.RemoveCard and holds the ShowRemoveCardMessage
             * command as a public field.
             */
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class RemoveCardMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.RemoveCardMessageShown {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * RemoveCardMessageShown carries no command; only config and payload remain.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class CardIsRemoved(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.CardIsRemoved {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * CardIsRemoved keeps the payload, so steps after removal can still read it.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class ShowingThankYouMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Completing {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * ShowingThankYouMessage counts as TransactionReaderStates.Completing and carries the
             * message text.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        class ThankYouMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), ThankYouMessageState.ThankYouMessageShown {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            /**
             * Reported as ThankYouMessageState.ThankYouMessageShown and keeps the config and
             * payload to the end.
             */
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Holds only the base fields. The config and payload of the approved states are not kept
         * here.
         */
        class TransactionCompleted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Completed

        class TransactionCanceling(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason, val showFailureMessage: Boolean, val completeEvent: CroneCommand? = null) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            /**
             * completeEvent defaults to null, and showFailureMessage has no default, so each
             * caller of TransactionCanceling chooses it.
             */
            override fun getReason(): TransactionFailureReason = reason
        }

        class TransactionCanceled(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason, val showFailureMessage: Boolean) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            /**
             * Like TransactionCanceling but without completeEvent. It is also reported as Failing.
             */
            override fun getReason(): TransactionFailureReason = reason
        }

        class TransactionDeclined(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig?, private val reason: TransactionFailureReason, val showFailureMessage: Boolean = true) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing, TransactionReaderStates.Declined {
            /**
             * Config is nullable here, so a decline can be reported before any config exists.
             * showFailureMessage defaults to true.
             */
            override fun getTransactionConfig(): TransactionConfig? = transactionConfig
            /**
             * TransactionDeclined implements both Failing and Declined, so failure watchers and
             * decline watchers both receive it.
             */
            override fun getReason(): TransactionFailureReason = reason
        }

        class ShowingPaymentCanceledMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            /**
             * Carries the text to show and the reason, and is reported as Failing.
             */
            override fun getReason(): TransactionFailureReason = reason
        }

        class PaymentCanceledMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing, PaymentCanceledMessageState.PaymentCanceledMessageShown {
            /**
             * Implements both Failing and PaymentCanceledMessageState.PaymentCanceledMessageShown,
             * and carries the reason to the end of the cancel path.
             */
            override fun getReason(): TransactionFailureReason = reason
        }
    }
}
