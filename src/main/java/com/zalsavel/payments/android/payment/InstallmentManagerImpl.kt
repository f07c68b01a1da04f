/*
 * Tracks, for each registered reader, whether installments apply, and answers that reader's events
 * with commands. Each reader gets a ReaderStateObserver that listens to both the payment
 * configuration and the reader's own state on the events loop. Configuration changes rewrite its
 * installment state, while reader events read that state and send the reader a command.
 * Registration and removal are keyed by tag, and only the map of observers is guarded by a lock.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations

internal class InstallmentManagerImpl(
    private val configurationManager: PaymentConfigurationManager,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : InstallmentManager {

    /**
     * Keyed by reader tag, and only read or written inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // A tag can be registered only once; registering it again before forget throws.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            // The listeners are attached after the lock is released, when the observer is already
            // in the map.
            ReaderStateObserver(reader, configurationManager, eventsLoop, translations).also { observers[tag] = it }
        }
            .register()
    }

    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        // Unregistering happens outside the lock, and forgetting an unknown tag does nothing.
        observer?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val configurationManager: PaymentConfigurationManager,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {

        /**
         * Stays NoAccount until the configuration observer delivers a configuration.
         */
        private val state = MutableState.create<InstallmentManagerState>(InstallmentManagerState.NoAccount)

        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(newValue: ReaderState?) {
                // ReaderStateUpdate returns the state unchanged, so reader events only trigger
                // commands and never alter the installment state.
                state.update(ReaderStateUpdate(newValue, this@ReaderStateObserver))
            }
        }

        private val configurationObserver: StateObserver<PaymentConfigurationManager.State> = object : StateObserver<PaymentConfigurationManager.State> {
            override fun onNext(newValue: PaymentConfigurationManager.State?) {
                // Replaces the installment state with one derived only from the new configuration.
                state.update(ConfigurationStateUpdate(newValue))
            }
        }

        fun register() {
            configurationManager.state.addObserver(configurationObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Removes exactly the two listeners that register added.
         */
        fun unregister() {
            configurationManager.state.removeObserver(configurationObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Picks the command sent to the reader when it reports HasGratuityValue, based on the
         * installment state at that moment.
         */
        fun onHasGratuityValue(state: InstallmentManagerState, value: GratuityManager.State.HasGratuityValue) {
            reader.command(
                when (state) {
                    InstallmentManagerState.NoAccount -> InstallmentManager.Command.Failed(value.transaction.id, TransactionFailureReason.AuthRequired(translations))
                    InstallmentManagerState.NoInstallmentConfig -> InstallmentManager.Command.SetFinalAmount(value.transaction)
                    is InstallmentManagerState.InstallmentConfig ->
                        when {
                            // Example: with minimumAmount 10000 and an amount of 5000, the reader
                            // waits on the fallback credit/debit choice if there is one, and
                            // otherwise the amount is set final directly. At 10000 or more with
                            // instalments enabled, all options are offered.
                            value.transaction.amount < state.minimumAmount || !value.transaction.isInstalmentsEnabled ->
                                state.fallback?.let {
                                    InstallmentManager.Command.WaitForInstallment(value.transaction.id, it, translations.translate(Translations.LocaleSource.Account, R.string.reader_display_reading_card))
                                } ?: InstallmentManager.Command.SetFinalAmount(value.transaction)
                            else -> InstallmentManager.Command.WaitForInstallment(value.transaction.id, state.options, translations.translate(Translations.LocaleSource.Account, R.string.reader_display_reading_card))
                        }
                }
            )
        }

        fun onInstallmentSelected(selected: InstallmentManager.State.InstallmentSelected) {
            // The transaction is mutated with the chosen option before its amount is set final.
            reader.command(InstallmentManager.Command.SetFinalAmount(selected.transaction.mutate(selected.option)))
        }

        sealed class InstallmentManagerState {

            object NoAccount : InstallmentManagerState()
            object NoInstallmentConfig : InstallmentManagerState()
            class InstallmentConfig(val minimumAmount: Long, val options: List<InstallmentOption>, val fallback: List<InstallmentOption>? = null) : InstallmentManagerState()
        }
    }
}
