/*
 * Tracks gratuity handling for each registered card reader by pairing one ReaderStateObserver with
 * each reader tag. Each observer watches two sources on the events loop. Payment configuration
 * changes decide whether gratuity is unavailable, disabled or configured. Reader state changes
 * drive the flow from transaction start through the gratuity request, validation of the entered
 * value and error retries, and each step ends in a command sent back to the reader. A retry after
 * an error is a delayed task keyed by the reader tag, so it can be cancelled when the transaction
 * completes or the reader is forgotten.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.GratuityManager.GratuityStatus
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.NumericSequence
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

internal class GratuityManagerImpl internal constructor(
    private val configurationManager: PaymentConfigurationManager,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {

    /**
     * Keyed by reader tag, and guarded by synchronized(this) in register and forget.
     */
    private val observers = LinkedHashMap<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The check and the insert run under the lock, but observer.register() runs after the lock
        // is released, on the observer the block returns.
        synchronized(this) {
            if (observers.containsKey(tag)) {
                // A duplicate tag fails before anything is inserted, so the observer already
                // stored for that tag stays in place.
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val observer = ReaderStateObserver(tag, reader, configurationManager, eventsLoop, translations)
            observers[tag] = observer
            observer
        }.register()
    }

    override fun forget(tag: String) {
        synchronized(this) {
            // remove returns null for an unknown tag, so forgetting an unregistered tag does
            // nothing.
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * One per reader. It must be registered before it reacts to anything, and unregister detaches
     * both subscriptions and drops any pending retry.
     */
    internal class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val configurationManager: PaymentConfigurationManager,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {
        /**
         * Includes the reader tag, so cancelling this task affects only this reader's scheduled
         * retry.
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        /**
         * Starts as NoAccount until the configuration observer reports, so a gratuity request made
         * before then fails with AuthRequired.
         */
        val state = MutableState.create<GratuityManagerState>(GratuityManagerState.NoAccount)

        /**
         * Reacts to reader states only for their side effects and hands the current gratuity state
         * back unchanged. Reader states not listed in the when are ignored.
         */
        private val readerStateObserver = StateObserver<ReaderState> {
            state.update { state ->
                when (it) {
                    is TransactionReaderStates.TransactionStarted -> onTransactionStarted(state, it)
                    is GratuityManager.State.GratuityProvided -> onGratuityProvided(state, it)
                    is GratuityManager.State.ShowingError -> onShowingError(state, it)
                    is TransactionReaderStates.Completed -> onTransactionCompleted()
                }
                state
            }
        }

        /**
         * Converts each configuration value into the gratuity state. A configuration without
         * gratuity settings gives NoGratuityInfo, and any state other than HasConfiguration gives
         * NoAccount.
         */
        private val configurationObserver = StateObserver<PaymentConfigurationManager.State> { state ->
            this.state.update {
                if (state is PaymentConfigurationManager.State.HasConfiguration) {
                    val gratuityConfiguration = state.configuration.gratuityConfiguration
                    if (gratuityConfiguration == null) {
                        GratuityManagerState.NoGratuityInfo
                    } else {
                        GratuityManagerState.GratuityInfo(gratuityConfiguration)
                    }
                } else {
                    GratuityManagerState.NoAccount
                }
            }
        }

        fun register() {
            configurationManager.state.addObserver(configurationObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            configurationManager.state.removeObserver(configurationObserver)
            reader.state.removeObserver(readerStateObserver)
            // Cancels a retry that may already be scheduled, so that it cannot fire after this
            // reader is forgotten.
            eventsLoop.cancel(messageTaskTag)
        }

        private fun onTransactionStarted(state: GratuityManagerState, started: TransactionReaderStates.TransactionStarted) {
            // A gratuity is asked for only when the transaction requests one and the reader
            // reports gratuity support. Otherwise the transaction is passed on unchanged.
            if (started.transaction.gratuity is GratuityInfo.Requested && started.info.capabilities!!.hasGratuitySupport) {
                requestGratuity(state, started.info, started.configuration, started.transaction)
            } else {
                reader.command(GratuityManager.Command.SetGratuityValue(started.transaction))
            }
        }

        private fun onGratuityProvided(state: GratuityManagerState, provided: GratuityManager.State.GratuityProvided) {
            // A negative value is rejected before any command is sent.
            if (provided.gratuity < 0) {
                throw AssertionError()
            }

            // Timeout and GeneralError fail the transaction whatever the configuration is. Only
            // other statuses go on to the state and request-type checks.
            when (provided.status) {
                GratuityStatus.Timeout -> reader.command(
                    GratuityManager.Command.Failed(provided.transaction.id, TransactionFailureReason.GratuityTimeout(translations))
                )

                GratuityStatus.GeneralError -> reader.command(
                    GratuityManager.Command.Failed(provided.transaction.id, TransactionFailureReason.GratuityError(translations))
                )

                else -> when (state) {
                    is GratuityManagerState.NoAccount -> reader.command(
                        GratuityManager.Command.Failed(provided.transaction.id, TransactionFailureReason.AuthRequired(translations))
                    )

                    is GratuityManagerState.NoGratuityInfo -> reader.command(
                        GratuityManager.Command.Failed(provided.transaction.id, TransactionFailureReason.GratuityError(translations))
                    )

                    is GratuityManagerState.GratuityInfo -> {
                        // Request types other than Extra and Total send no command.
                        when (provided.requestType) {
                            GratuityRequestType.Extra ->
                                onExtraGratuityProvided(state.gratuityConfig, provided.transaction, provided.gratuity, provided.status)

                            GratuityRequestType.Total ->
                                onTotalGratuityProvided(state.gratuityConfig, provided.transaction, provided.gratuity, provided.status)

                            else -> {}
                        }
                    }
                }
            }
        }

        /**
         * Here value is the new total including the gratuity, not the gratuity alone.
         */
        private fun onTotalGratuityProvided(
            gratuity: PaymentConfiguration.Gratuity,
            info: TransactionInfo, value: Long,
            status: GratuityStatus
        ) {
            when {
                // Canceled is checked first, so a cancelled entry fails the transaction even if a
                // value came with it.
                status == GratuityStatus.Canceled -> reader.command(
                    GratuityManager.Command.Failed(info.id, TransactionFailureReason.GratuityCanceledByReader(translations))
                )

                // Zero means no gratuity, so the amount stays the same and the gratuity is
                // recorded as 0.
                value == 0L -> reader.command(
                    GratuityManager.Command.SetGratuityValue(info.mutate(info.amount, GratuityInfo.Value(0)))
                )

                // A total below the original amount cannot hold a gratuity, so the reader is told
                // to show the too-low error.
                value < info.amount -> {
                    val message = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_under_limit_title
                    )

                    reader.command(
                        GratuityManager.Command.ShowErrorMessage(
                            info.id,
                            message,
                            GratuityValueError.TooLow(
                                translations
                            )
                        )
                    )
                }

                (value - info.amount) * 10000 / info.amount > gratuity.maxPercentage * 100 -> {
                    // The check above compares the gratuity share in hundredths of a percent with
                    // integer division. For example, with amount 1000 and maxPercentage 20 the
                    // limit is 2000. A total of 1150 gives 150*10000/1000 = 1500 and is accepted.
                    // A total of 1300 gives 3000 and is rejected as too high.
                    val message = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_over_limit_title
                    )

                    reader.command(
                        GratuityManager.Command.ShowErrorMessage(
                            info.id,
                            message,
                            GratuityValueError.TooHigh(
                                translations,
                                R.string.gratuity_total_over_limit_body
                            )
                        )
                    )
                }

                else -> reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        info.mutate(
                            value,
                            GratuityInfo.Value(value - info.amount)
                        )
                    )
                )
            }
        }

        /**
         * Here value is the gratuity alone, and it is added on top of the amount.
         */
        private fun onExtraGratuityProvided(
            gratuity: PaymentConfiguration.Gratuity,
            info: TransactionInfo,
            value: Long, status: GratuityStatus
        ) {
            when {
                // Unlike the total flow, cancelling here does not fail the transaction. It falls
                // to the else branch and completes with a gratuity of 0.
                status != GratuityStatus.Canceled && value != 0L -> {
                    // For example, with amount 1000 and maxPercentage 20, a value of 200 gives
                    // exactly 2000 and is accepted with a total of 1200. A value of 250 gives 2500
                    // and is rejected as too high.
                    if (10000 * value / info.amount > gratuity.maxPercentage * 100) {
                        val message = translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.gratuity_over_limit_title
                        )

                        reader.command(
                            GratuityManager.Command.ShowErrorMessage(
                                info.id,
                                message,
                                GratuityValueError.TooHigh(
                                    translations,
                                    R.string.gratuity_extra_over_limit_body
                                )
                            )
                        )
                    } else
                        reader.command(GratuityManager.Command.SetGratuityValue(info.mutate(info.amount + value, GratuityInfo.Value(value))))
                }

                else -> reader.command(GratuityManager.Command.SetGratuityValue(info.mutate(info.amount, GratuityInfo.Value(0))))
            }
        }

        /**
         * Runs while the reader shows an error message. Cancelling first means only one retry is
         * ever pending.
         */
        private fun onShowingError(state: GratuityManagerState, showingError: GratuityManager.State.ShowingError) {
            eventsLoop.cancel(messageTaskTag)

            // After 3 seconds the gratuity is requested again. The retry uses the gratuity state
            // as it was when the error arrived, not as it is when the task runs.
            eventsLoop.schedule(messageTaskTag, 3, TimeUnit.SECONDS) {
                requestGratuity(state, showingError.info, showingError.configuration, showingError.transaction)
            }
        }

        private fun requestGratuity(
            state: GratuityManagerState,
            info: CardReaderInfo,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ) {
            // NoAccount fails the transaction. NoGratuityInfo goes ahead with the gratuity marked
            // NotRequested. Only GratuityInfo asks the reader for a value.
            when (state) {
                is GratuityManagerState.NoAccount -> reader.command(
                    GratuityManager.Command.Failed(transaction.id, TransactionFailureReason.AuthRequired(translations))
                )

                is GratuityManagerState.NoGratuityInfo -> reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        transaction.mutate(transaction.amount, GratuityInfo.NotRequested.INSTANCE)
                    )
                )

                is GratuityManagerState.GratuityInfo -> {
                    // Both versions are encoded by toVersion, so the minimum-version check is a
                    // plain integer comparison.
                    if (info.software!!.softwareVersionCode < toVersion(state.gratuityConfig.minimumVersion)) {
                        reader.command(
                            GratuityManager.Command.Failed(
                                transaction.id, TransactionFailureReason.OutdatedSoftware(
                                    translations
                                )
                            )
                        )
                    } else {
                        // The capture command comes from the reader configuration, and only its
                        // first entry is built. It gets a 180 TIMEOUT and the transaction amount.
                        // A missing or empty command fails the transaction with
                        // NoCaptureGratuityCommand.
                        val command = configuration.namedCommands["CAPTURE_GRATUITY"] as NamedCommand?
                        if (command != null && command.commands.isNotEmpty()) {
                            val builder = (command.commands[0] as ParametrisedCommand).builder()
                            builder.param("TIMEOUT", 180)
                            builder.param("AMOUNT", NumericSequence.Companion.of(transaction.amount))

                            reader.command(
                                GratuityManager.Command.RequestGratuity(
                                    transaction,
                                    state.gratuityConfig.style, builder
                                )
                            )
                        } else {
                            reader.command(
                                GratuityManager.Command.Failed(
                                    transaction.id, TransactionFailureReason
                                        .NoCaptureGratuityCommand(translations)
                                )
                            )
                        }
                    }
                }

                else -> throw AssertionError()
            }
        }

        /**
         * A retry still pending at completion is dropped, so the gratuity is not requested again
         * after the transaction ends.
         */
        private fun onTransactionCompleted() {
            eventsLoop.cancel(messageTaskTag)
        }

        // Encodes a dotted version such as "1.2.3" as 10203
        private fun toVersion(version: String): Int {
            // Each component has to stay below 100 for the encoding to keep the version order. A
            // component that is not numeric makes toInt throw NumberFormatException.
            var result = 0
            version.split('.')
                .map(String::toInt)
                .forEach { result = (result * 100 + it) }
            return result
        }

        /**
         * Derived only from payment configuration, and replaced by the configuration observer each
         * time that configuration changes.
         */
        internal sealed class GratuityManagerState {

            internal object NoAccount : GratuityManagerState()

            internal object NoGratuityInfo : GratuityManagerState()

            internal class GratuityInfo(val gratuityConfig: PaymentConfiguration.Gratuity) : GratuityManagerState()
        }
    }
}
