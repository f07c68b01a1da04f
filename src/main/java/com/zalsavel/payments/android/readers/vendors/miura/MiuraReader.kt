/*
 * Defines the Miura reader type: its vendor commands, the states a session passes through, and a
 * factory for it. The states form three layers of held data: Identified keeps the reader info,
 * ConnectedState adds stats and configuration, and TransactionState adds the running
 * TransactionInfo. Every constructor therefore demands each value of its layer. Each state is an
 * immutable holder whose getters and public vals give the next step the commands, results, card
 * events and messages it needs; no state holds logic. A state joins a manager's flow by
 * implementing that manager's State or one of its substates, and the substate chosen decides which
 * accessors the manager can call. The companion object is itself the factory: it wires a reader to
 * the event loop from ReadersManagerKt.getReaders and to a transport made from the name.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.RemoveCardState
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.ThankYouMessageState
import com.zalsavel.payments.android.payment.TransactionApprovedMessageState
import com.zalsavel.payments.android.payment.TransactionApprovedPayload
import com.zalsavel.payments.android.payment.TransactionAuthorizerState
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionSignatureCollectorState
import com.zalsavel.payments.android.payment.TransactionValidatorState
import com.zalsavel.payments.android.payment.vendors.miura.MiuraDescriptorsFetcher
import com.zalsavel.payments.android.payment.vendors.miura.MiuraPinEntranceManager
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.KeyInjectionConfig
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector

/**
 * A Miura reader (M6 or M10). Its states carry what each step of the connection, key injection,
 * configuration and payment conversation needs, and each implements the kind of ReaderState, and
 * the state-manager interface, that watches that step.
 */
internal interface MiuraReader : Reader {
    /** The Miura-only commands: device, battery and card status, display and abort. */
    sealed class Command : ReaderCommand {
        /**
         * Takes no parameters, so one shared instance serves every request. Being a data object,
         * it has type-based equality and a readable toString, which keeps logs of sent commands
         * legible.
         */
        data object GetHardwareInfo : Command()

        /**
         * Parameterless like GetHardwareInfo. Which battery details come back is up to the
         * reader's answer, not this command.
         */
        data object GetBatteryInfo : Command()

        /**
         * Carries nothing. The answer it gets is what later states such as FetchingCardState and
         * WaitingCardStatus are built around.
         */
        data object GetCardStatus : Command()

        /**
         * Has no payload naming a transaction, so it refers to whatever payment the reader is
         * running when it is sent.
         */
        data object AbortTransaction : Command()

        /**
         * The message is the only payload. This is a plain class, not a data class, so two
         * DisplayText values with the same text are not equal and cannot be matched by equality.
         */
        class DisplayText(val message: String) : Command()
    }

    /**
     * Because it is sealed, its direct subclasses are fixed to this module and package. The
     * abstract layers below it (Identified, ConnectedState, TransactionState,
     * DescriptorsFetchingFailures) are not sealed and stay open to more subclasses.
     */
    sealed class State : ReaderState {
        /** A state after GetInfo: its info is reported as the reader's. */
        abstract class Identified(private val info: CardReaderInfo) : State() {
            /**
             * An explicit getter over a private field, so Java callers see getInfo() and the info
             * cannot be replaced after construction.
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
             * ConnectedState does not extend Identified. A state of this branch is therefore never
             * an Identified, and code that reads info has to check both branches separately.
             */
            fun getInfo(): CardReaderInfo = info
            fun getStats(): CardReaderStats = stats
            /**
             * The configuration is fixed per state object. A changed configuration can only arrive
             * by building a new state.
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
             * Subclasses pass info, stats, configuration and transaction up in that order. Every
             * payment state therefore still answers getInfo, getStats and getConfiguration.
             */
            fun getTransaction(): TransactionInfo = transaction
        }

        /** Not connected yet. */
        data object Initial : State(), ReaderState.Initial

        /**
         * Connecting and AttachedToTransport both report the generic ReaderState.Connecting. Code
         * that checks only the generic kind cannot tell them apart; only the Miura type can.
         */
        data object Connecting : State(), ReaderState.Connecting

        data object AttachedToTransport : State(), ReaderState.Connecting

        /**
         * Carries no data, so no reader info or configuration survives into the disconnect states.
         */
        data object Disconnecting : State(), ReaderState.Disconnecting

        data object Disconnected : State(), ReaderState.Disconnected

        /** The reader answered with info it cannot be used with. */
        data object Invalid : State(), ReaderState.Invalid

        /** Connected; what the reader can do is known from the transport, its info is asked for next. */
        class Unknown(val capabilities: ReaderCapabilities) :
            State(), ReaderState.Unknown

        /** Connected to a reader whose hardware info could not be read. */
        data object UnknownHardware : State(), ReaderState.Unknown

        /**
         * Implements only the base MiuraKeyInjector.State. The injector can recognise it as its
         * own, but it offers none of the accessors the specific substates add.
         */
        class FetchingKeyStatus(info: CardReaderInfo) :
            Identified(info), MiuraKeyInjector.State

        /**
         * Holds nothing but the info. The substate type alone tells the injector that no key is
         * present.
         */
        class NoKeyInjected(info: CardReaderInfo) :
            Identified(info), MiuraKeyInjector.State.NoKeyInjected

        /**
         * keyStatus is stored and returned exactly as given. This class neither interprets nor
         * range-checks the number.
         */
        class InjectedKeyState(info: CardReaderInfo, private val keyStatus: Int) :
            Identified(info), MiuraKeyInjector.State.InjectedKeyState {
            override fun getKeyStatus(): Int = keyStatus
        }

        /**
         * config and command are public vals, not interface overrides, so the request to send is
         * read through this Miura type rather than through the injector's interface.
         */
        class KeyInjectionStarting(info: CardReaderInfo, val config: KeyInjectionConfig, val command: RequestContainer) :
            Identified(info), MiuraKeyInjector.State

        /**
         * Only config is handed to the injector. The request container of the starting state is
         * not carried into this one.
         */
        class KeyInjectionStarted(info: CardReaderInfo, private val config: KeyInjectionConfig) :
            Identified(info), MiuraKeyInjector.State.InjectionStarted {
            override fun getConfig(): KeyInjectionConfig = config
        }

        /**
         * commands and results are independent lists. Nothing here ties their sizes or their order
         * to each other.
         */
        class KeyInjectionBatch(info: CardReaderInfo, private val config: KeyInjectionConfig, private val commands: List<ParametrisedCommand>, private val results: List<ByteArray>) :
            Identified(info), MiuraKeyInjector.State.InjectionBatch {
            override fun getConfig(): KeyInjectionConfig = config
            override fun getCommands(): List<ParametrisedCommand> = commands
            /**
             * The list is returned as stored, without a copy. Its ByteArray items are shared with
             * every holder of this state, so a change to them is seen by all holders.
             */
            override fun getResults(): List<ByteArray> = results
        }

        /**
         * Keeps config and results but drops commands. A consumer of a batch result cannot read
         * the commands that produced it from this state.
         */
        class KeyInjectionBatchResult(info: CardReaderInfo, private val config: KeyInjectionConfig, private val results: List<ByteArray>) :
            Identified(info), MiuraKeyInjector.State.InjectionBatchResult {
            override fun getConfig(): KeyInjectionConfig = config
            override fun getResults(): List<ByteArray> = results
        }

        /**
         * Holds everything KeyInjectionBatch holds plus the pending command, all as public vals.
         * It sits under the base injector State, so none of them is reachable through the
         * injector's interface.
         */
        class WaitingKeyInjectionCommand(info: CardReaderInfo, val config: KeyInjectionConfig, val commands: List<ParametrisedCommand>, val results: List<ByteArray>, val command: RequestContainer) :
            Identified(info), MiuraKeyInjector.State

        /**
         * The error is typed MiuraKeyInjector.Error, not ReaderConfigurator.Error, so key
         * injection failures and configuration failures stay distinct types.
         */
        class KeyInjectionFailed(info: CardReaderInfo, private val error: MiuraKeyInjector.Error) :
            Identified(info), MiuraKeyInjector.State.InjectionFailed {
            override fun getError(): MiuraKeyInjector.Error = error
        }

        /**
         * Holds only the info. Its generic kind, ReaderState.NotConfigured, is what callers
         * outside the Miura code see.
         */
        class NotConfigured(info: CardReaderInfo) :
            Identified(info), ReaderState.NotConfigured

        /**
         * The message String and the configuration context are public vals under the base
         * configurator State. The configurator's interface reaches neither of them.
         */
        class ConfigurationStarting(info: CardReaderInfo, val message: String, val configurationContext: ReaderConfigurator.ConfigurationContext) :
            Identified(info), ReaderConfigurator.State

        /**
         * The message of the starting state is dropped here. Only the configuration context is
         * passed on to the configurator.
         */
        class ConfigurationStarted(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext) :
            Identified(info), ReaderConfigurator.State.Started {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
        }

        /**
         * Carries two separate contexts: configurationContext, of the configurator's own type, and
         * context, a non-null String returned alongside the batch. A null String context cannot be
         * stored here.
         */
        class ConfigurationBatch(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext, private val commands: List<ParametrisedCommand>, private val context: String, private val results: List<ByteArray>) :
            Identified(info), ReaderConfigurator.State.Batch {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
            override fun getCommands(): List<ParametrisedCommand> = commands
            override fun getContext(): String = context
            override fun getResults(): List<ByteArray> = results
        }

        /**
         * The constructor takes results before context, the reverse of ConfigurationBatch. Because
         * the two differ in type (List versus String), swapped arguments fail to compile instead
         * of silently mixing up.
         */
        class ConfigurationResult(info: CardReaderInfo, private val configurationContext: ReaderConfigurator.ConfigurationContext, private val results: List<ByteArray>, private val context: String) :
            Identified(info), ReaderConfigurator.State.BatchResult {
            override fun getConfigurationContext(): ReaderConfigurator.ConfigurationContext = configurationContext
            override fun getResults(): List<ByteArray> = results
            override fun getContext(): String = context
        }

        /**
         * Drops the configuration context. What remains is the outcome the configurator exposes:
         * the named commands keyed by String, the PIN bypass support and the software update.
         */
        class ConfigurationFinished(info: CardReaderInfo, private val namedCommands: Map<String, NamedCommand>, private val pinByPassSupport: PinByPassSupported, private val softwareUpdate: ReaderSoftwareUpdate) :
            Identified(info), ReaderConfigurator.State.CommunicationFinished {
            override fun getNamedCommands(): Map<String, NamedCommand> = namedCommands
            override fun getPinByPassSupport(): PinByPassSupported = pinByPassSupport
            override fun getSoftwareUpdate(): ReaderSoftwareUpdate = softwareUpdate
        }

        /** The failure text is shown on the reader before Failed. */
        class ConfigurationFailing(info: CardReaderInfo, val error: ReaderConfigurator.Error, val message: String) :
            Identified(info), ReaderConfigurator.State

        /**
         * Keeps only the error. The message ConfigurationFailing held does not reach the Failed
         * substate.
         */
        class ConfigurationFailed(info: CardReaderInfo, private val error: ReaderConfigurator.Error) :
            Identified(info), ReaderConfigurator.State.Failed {
            override fun getError(): ReaderConfigurator.Error = error
        }

        /**
         * Already holds a configuration but is still an Identified, not a ConnectedState, so it
         * has no getConfiguration(). The configuration is read through the public val instead.
         */
        class FetchingBatteryInfo(info: CardReaderInfo, val configuration: ReaderConfiguration) :
            Identified(info), ReaderState.Configuring

        /**
         * Adds the battery state next to the configuration. Stats are still absent; a
         * ConnectedState cannot be built until CardReaderStats exist.
         */
        class FetchingCardState(info: CardReaderInfo, val configuration: ReaderConfiguration, val batteryState: ReaderBatteryState) :
            Identified(info), ReaderState.Configuring

        /**
         * The first state of the ConnectedState branch. From here on, stats and configuration come
         * through getters rather than public vals.
         */
        class Configured(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /**
         * SwitchingToReady and SwitchingToWaitingForAmount still report the generic
         * ReaderState.Configured. Outside code sees no change until the Ready or WaitingForAmount
         * state exists, while the message and any card event travel with the switch.
         */
        class SwitchingToReady(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val message: String, val cardEvent: ByteArray?) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        class SwitchingToWaitingForAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val message: String, val cardEvent: ByteArray?) :
            ConnectedState(info, stats, configuration), ReaderState.Configured

        /** Ready for a payment; cardEvent keeps a card presented before the payment started. */
        class Ready(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val cardEvent: ByteArray?) :
            ConnectedState(info, stats, configuration), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction

        /**
         * Both this and Ready implement TransactionReaderStates.ReadyForTransaction. A payment can
         * be started from either state, and each keeps an early card event.
         */
        class WaitingForAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, val cardEvent: ByteArray?) :
            ConnectedState(info, stats, configuration), ReaderState.WaitingForAmount, TransactionReaderStates.ReadyForTransaction

        /**
         * The first state to hold a TransactionInfo. cardEvent is carried unchanged from the ready
         * states, and stays null when no card was presented early.
         */
        class TransactionStarted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.TransactionStarted

        /**
         * Plugs into the gratuity manager through its HasGratuityValue substate, still carrying
         * the early card event.
         */
        class HasGratuityValue(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), GratuityManager.State.HasGratuityValue

        /**
         * Reports TransactionReaderStates.HasFinalAmount, so the amount is settled from this state
         * on. The card event is passed along again.
         */
        class HasFinalAmount(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.HasFinalAmount

        /**
         * The options are exposed to the installment manager through getOptions. An empty list is
         * stored as given, with no check.
         */
        class WaitingForInstallment(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val options: List<InstallmentOption>, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State.WaitingForInstallment {
            override fun getOptions(): List<InstallmentOption> = options
        }

        /**
         * Keeps the options plus a message, the card event and an optional failure reason. reason
         * is null when no failure goes with the message.
         */
        class ShowingWaitingForInstallmentMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val options: List<InstallmentOption>, val message: String, val cardEvent: ByteArray?, val reason: TransactionFailureReason?) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State {
            override fun getOptions(): List<InstallmentOption> = options
        }

        /**
         * Holds the one chosen option instead of the list, so the other options are no longer
         * reachable from this state onward.
         */
        class InstallmentSelected(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val option: InstallmentOption, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), InstallmentManager.State.InstallmentSelected {
            override fun getOption(): InstallmentOption = option
        }

        /**
         * payload defaults to null, so callers may leave it out. noResponse is a flag stored as
         * given; its effect on sending is decided outside this class.
         */
        class SendingRequestCardCommand(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val command: RequestContainer, val noResponse: Boolean, val payload: ByteArray? = null) :
            TransactionState(info, stats, configuration, transaction), MiuraDescriptorsFetcher.State {
            /** A card presented before the request, carried on as its card event. */
            val cardEvent: ByteArray?
                get() = payload
        }

        /**
         * Carries no card event at all, unlike the states before it, so an early card does not
         * survive into this state.
         */
        class TransactionWaitingForCard(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), MiuraDescriptorsFetcher.State

        /**
         * Through getCardEvent the fetcher receives challengeResponse, which is non-null here,
         * unlike the nullable card events of earlier states.
         */
        class TransactionCardPresented(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val challengeResponse: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraDescriptorsFetcher.State.CardPresented {
            override fun getCardEvent(): ByteArray = challengeResponse
        }

        /** A card could not be read for the descriptors; the reader's answer is reported. */
        abstract class DescriptorsFetchingFailures(
            info: CardReaderInfo,
            stats: CardReaderStats,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo,
            val backendCommand: ByteArray
        ) : TransactionState(info, stats, configuration, transaction) {
            /** The reader's answer that ended the fetch, as the card event to carry on with. */
            val cardEvent: ByteArray?
                get() = backendCommand
        }

        /**
         * error defaults to null while code is required. getResponse returns backendCommand, the
         * same bytes the inherited cardEvent exposes.
         */
        class DescriptorsFetchingFailed(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val code: Int, backendCommand: ByteArray, val error: TransactionFailureReason? = null) :
            DescriptorsFetchingFailures(info, stats, configuration, transaction, backendCommand), MiuraDescriptorsFetcher.State.Failed {
            override fun getStatus(): Int = code
            override fun getResponse(): ByteArray = backendCommand
        }

        /**
         * Implements only the base fetcher State, so it offers no getStatus or getResponse. Its
         * bytes are reached only through backendCommand or cardEvent.
         */
        class DescriptorsFetchingFailedStatsUpdate(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, backendCommand: ByteArray) :
            DescriptorsFetchingFailures(info, stats, configuration, transaction, backendCommand), MiuraDescriptorsFetcher.State

        /**
         * Descriptors are a list of raw byte arrays handed to
         * TransactionReaderStates.HasDescriptors. No card event is kept alongside them.
         */
        class HasDescriptors(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val descriptors: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.HasDescriptors {
            override fun getDescriptors(): List<ByteArray> = descriptors
        }

        /**
         * emvCommand is nullable, and getCardEvent returns it unchanged, so the initializer may
         * see a null card event here.
         */
        class ReadingCard(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val emvCommand: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State.ReadingCard {
            override fun getCardEvent(): ByteArray? = emvCommand
        }

        /**
         * Pairs a message with the card event under the base initializer State. Neither is
         * reachable through the initializer's interface.
         */
        class ShowingReadingCardMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val message: String, val cardEvent: ByteArray?) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * Holds the list of events gathered so far. Each following info-fetching state is handed
         * such a list again through its constructor.
         */
        class TransactionDoingSoftReset(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val events: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * Same shape as TransactionDoingSoftReset: the events so far, with no response yet.
         */
        class TransactionFetchingHardwareInfo(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val events: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * Still only events. The battery answer itself first appears in TransactionBatteryInfo.
         */
        class TransactionFetchingBatteryInfo(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val events: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * readEvents and challengeResponse are public vals that also satisfy getEvents and
         * getResponse, so they are readable both directly and through SoftwareInfo.
         */
        class TransactionSoftwareInfo(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val readEvents: List<ByteArray>, val challengeResponse: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State.SoftwareInfo {
            override fun getEvents(): List<ByteArray> = readEvents
            override fun getResponse(): ByteArray = challengeResponse
        }

        /**
         * Same shape as TransactionSoftwareInfo, exposed through the HardwareInfo substate
         * instead.
         */
        class TransactionHardwareInfo(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val readEvents: List<ByteArray>, val challengeResponse: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State.HardwareInfo {
            override fun getEvents(): List<ByteArray> = readEvents
            override fun getResponse(): ByteArray = challengeResponse
        }

        /**
         * Keeps events and response private, unlike its two siblings. They are readable only
         * through the BatteryInfo substate's getters.
         */
        class TransactionBatteryInfo(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val events: List<ByteArray>, private val response: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State.BatteryInfo {
            override fun getEvents(): List<ByteArray> = events
            override fun getResponse(): ByteArray = response
        }

        /**
         * Gathers everything needed to start the EMV payment: config, a message, the request
         * container and the events collected so far. All are public vals under the base
         * initializer State.
         */
        class StartingEmvTransaction(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val transactionConfig: TransactionConfig, val message: String, val command: RequestContainer, val events: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * Unlike the EMV start, it carries no message and no event list, only the config and the
         * request container.
         */
        class StartingSwipeTransaction(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val transactionConfig: TransactionConfig, val command: RequestContainer) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State

        /**
         * The swipe answer is stored as responseCommand and exposed to the initializer as
         * getResponse.
         */
        class SwipeTransactionStarted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val responseCommand: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraTransactionInitializer.State.SwipeTransactionStarted {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getResponse(): ByteArray = responseCommand
        }

        /**
         * Under the base PIN entrance manager State, only digits and transactionConfig are
         * reachable through the interface. message and the response list are public vals on this
         * type.
         */
        class PinEntrance(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int, private val transactionConfig: TransactionConfig, val message: String, val response: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), MiuraPinEntranceManager.State {
            override fun getDigits(): Int = digits
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        /**
         * Reports the generic TransactionReaderStates.PinEntrance with only the digit count. No
         * transaction config is carried into this state.
         */
        class CtlsPinEntrance(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val digits: Int) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.PinEntrance {
            override fun getDigits(): Int = digits
        }

        /**
         * Exposes the config and the commands to the manager through the CheckingOnlinePin
         * substate. No digit count is held here.
         */
        class CheckingOnlinePin(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val commands: List<ParametrisedCommand>) :
            TransactionState(info, stats, configuration, transaction), MiuraPinEntranceManager.State.CheckingOnlinePin {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getCommands(): List<ParametrisedCommand> = commands
        }

        /**
         * Keeps the commands, the responses gathered so far and the request container to send.
         * Only config and digits go through the manager's interface.
         */
        class WaitingOnlinePinCommand(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val digits: Int, val commands: List<ParametrisedCommand>, val responses: List<ByteArray>, val command: RequestContainer) :
            TransactionState(info, stats, configuration, transaction), MiuraPinEntranceManager.State {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getDigits(): Int = digits
        }

        /**
         * responses is the gathered list, while responseCommand is the single latest answer; they
         * come back as getResponses and getResponse, two separate accessors.
         */
        class OnlinePinResponse(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val digits: Int, private val commands: List<ParametrisedCommand>, private val responses: List<ByteArray>, val responseCommand: ByteArray) :
            TransactionState(info, stats, configuration, transaction), MiuraPinEntranceManager.State.OnlinePinResponse {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getDigits(): Int = digits
            override fun getCommands(): List<ParametrisedCommand> = commands
            override fun getResponses(): List<ByteArray> = responses
            override fun getResponse(): ByteArray = responseCommand
        }

        /**
         * Reports Authorizing to outside code. The responses and message are read only through
         * this Miura type.
         */
        class TransactionShowingAuthorizingMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val responses: List<ByteArray>, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Authorizing {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        /**
         * TransactionAuthorizerState declares properties, so this class overrides them as vals.
         * Its own responses list is also exposed as the interface's response property.
         */
        class TransactionAuthRequired(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, override val transactionConfig: TransactionConfig, val responses: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionAuthorizerState.Required {
            override val response: List<ByteArray>
                get() = responses
        }

        /**
         * All three interface members are satisfied directly by constructor vals, so commands and
         * results reach the authorizer without getters.
         */
        class TransactionAuthBatch(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val commands: List<ParametrisedCommand>, override val results: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionAuthorizerState.Batch

        /**
         * Shares the generic Authorizing kind with TransactionShowingAuthorizingMessage. Its
         * commands and results are reachable only through this type.
         */
        class TransactionAuthBatchWaiting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, val commands: List<ParametrisedCommand>, val results: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Authorizing {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
        }

        /**
         * Implements two interfaces, so the generic Validating kind and the validator both read
         * the same config and results.
         */
        class TransactionValidating(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val results: List<ByteArray>) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Validating, TransactionValidatorState.Validating {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getResults(): List<ByteArray> = results
        }

        /**
         * Reports Approved to outside code and Validated to the validator, with a single payload
         * serving both.
         */
        class TransactionValidated(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Approved, TransactionValidatorState.Validated {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Carries the same config and payload as TransactionValidated but implements only
         * Approved, so the validator no longer treats it as its own.
         */
        class TransactionApproved(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Approved {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * transactionConfig is a public val, not a Failing override; only the reason is exposed
         * through the interface.
         */
        class TransactionAbortingDeclined(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val transactionConfig: TransactionConfig, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }

        /**
         * Same data as TransactionAbortingDeclined, under the same generic Failing kind.
         */
        class TransactionWaitingAbort(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val transactionConfig: TransactionConfig, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }

        /**
         * Drops the transaction config; only the reason is kept.
         */
        class TransactionStopping(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }

        /** Canceling; actual is the state the payment was in. */
        class TransactionCanceling(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, val actual: ReaderState) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates {
            /**
             * A read-only alias of actual; both names return the same ReaderState object.
             */
            val previousState: ReaderState
                get() = actual
        }

        /**
         * transactionConfig defaults to null but comes before the required reason. A caller that
         * omits the config must therefore pass reason as a named argument, for example reason = r.
         */
        class TransactionDeclined(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig? = null, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing, TransactionReaderStates.Declined {
            override fun getTransactionConfig(): TransactionConfig? = transactionConfig
            override fun getReason(): TransactionFailureReason = reason
        }

        /**
         * Holds what the signature collector needs: config, merchant info, the approved payload
         * and a message shown on the reader.
         */
        class SignatureCollecting(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Collecting {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Adds the collected signature. The message of the collecting state is not carried over.
         */
        class SignatureCollected(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, private val signature: Signature) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Collected {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
            override fun getSignature(): Signature = signature
        }

        /**
         * Replaces the signature with cardPaymentUUID, a String. The signature itself is not kept
         * once uploaded.
         */
        class SignatureUploaded(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload, private val cardPaymentUUID: String) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Uploaded {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
            override fun getCardPaymentUUID(): String = cardPaymentUUID
        }

        /**
         * Keeps config, merchant info and payload, but no signature.
         */
        class SignatureCanceled(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val merchantInfo: MerchantInfo, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionSignatureCollectorState.Canceled {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getMerchantInfo(): MerchantInfo = merchantInfo
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * DisplayApprovedMessage and ShowingApprovedMessage implement the same substate, so the
         * message state sees both. Only DisplayApprovedMessage carries text.
         */
        class DisplayApprovedMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ShowingApprovedMessage {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Identical in data to ApprovedMessageShown. Only the substate it implements differs.
         */
        class ShowingApprovedMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ShowingApprovedMessage {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Reports through the ApprovedMessageShown substate, with the config and payload passed
         * on.
         */
        class ApprovedMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), TransactionApprovedMessageState.ApprovedMessageShown {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * The first of the card-removal states, each carrying the approved config and payload
         * unchanged.
         */
        class WaitingCardStatus(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.WaitingCardStatus {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Implements RemoveCardState.CardStatus. It has no field of its own for the card status
         * answer.
         */
        class CardPresentStatus(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.CardStatus {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Still carries the payload, so the completion steps that follow can read it.
         */
        class CardIsRemoved(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), RemoveCardState.CardIsRemoved {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Reports Completing to outside code, with the thank-you text as a public val.
         */
        class ShowingThankYouMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Completing {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Passes config and payload to the thank-you message state through its
         * ThankYouMessageShown substate.
         */
        class ThankYouMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val transactionConfig: TransactionConfig, private val payload: TransactionApprovedPayload) :
            TransactionState(info, stats, configuration, transaction), ThankYouMessageState.ThankYouMessageShown {
            override fun getTransactionConfig(): TransactionConfig = transactionConfig
            override fun getPayload(): TransactionApprovedPayload = payload
        }

        /**
         * Keeps only the base transaction data. Config and payload are not carried into the
         * completed state.
         */
        class TransactionCompleted(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Completed

        /**
         * Pairs the failure reason with the text shown about it. Outside code sees the generic
         * Failing kind.
         */
        class ShowingPaymentCanceledMessage(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason, val message: String) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }

        /**
         * Keeps only the reason; the canceled message text is dropped.
         */
        class PaymentCanceledMessageShown(info: CardReaderInfo, stats: CardReaderStats, configuration: ReaderConfiguration, transaction: TransactionInfo, private val reason: TransactionFailureReason) :
            TransactionState(info, stats, configuration, transaction), TransactionReaderStates.Failing {
            override fun getReason(): TransactionFailureReason = reason
        }
    }

    /**
     * The companion is itself a function value, so MiuraReader(peripheral, name) compiles as a
     * call to invoke. The companion can also be passed wherever a (Peripheral, String) ->
     * MiuraReader factory is expected.
     */
    companion object : (Peripheral, String) -> MiuraReader {
        /** A Miura reader on the peripheral, run on the readers loop over its own transport. */
        override fun invoke(peripheral: Peripheral, name: String): MiuraReader =
            MiuraReaderImpl(peripheral, name, ReadersManagerKt.getReaders(EventsLoop.Companion), MiuraTransport.create(name))
    }
}
