/*
 * Starts the contactless part of a Miura transaction with the same structure as the chip
 * initializer: one state observer per registered tag, kept in a map guarded by the instance lock.
 * register attaches the observer on the events loop, and forget removes and detaches it. The
 * observer answers HasDescriptors, ReadingCard, SoftwareInfo and HardwareInfo with one command
 * each. HardwareInfo ends with either AuthRequired or a failure. Every handler acts only when the
 * card presence state is CtlsCardRead.
 */
package com.zalsavel.payments.android.payment.vendors.miura

import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionReaderStates.HasDescriptors
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.Command
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.HardwareInfo
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.ReadingCard
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.SoftwareInfo
import com.zalsavel.payments.android.readers.core.CardPresenceState.CtlsCardRead
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations

internal class MiuraCtlsTransactionInitializer(
    private val network: Network, private val translations: Translations, private val eventsLoop: EventsLoop
) : MiuraTransactionInitializer {
    /**
     * Maps each tag to its observer; it is only touched inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only MiuraContactless readers are handled here; plain Miura readers are ignored.
        if (model != ReaderModel.MiuraContactless) return // not our business
        synchronized(this) {
            // A duplicate tag throws, so forget must come before the tag is registered again.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            val observer = ReaderStateObserver(reader, network, translations)
            observers[tag] = observer
            observer
        }.run { register(eventsLoop) }
    }

    override fun forget(tag: String) {
        // Removal happens under the lock and unregistering after it; an unknown tag leads to no
        // call.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader, private val network: Network, private val translations: Translations
    ) {
        fun register(loop: EventsLoop) = reader.state.addObserver(readerStateObserver, loop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)

        /**
         * There is no battery or InitializationFailed branch here, and any unmatched state is
         * dropped.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is HasDescriptors -> onHasDescriptors(state)
                is ReadingCard -> onReadingCard(state)
                is SoftwareInfo -> onSoftwareInfo(state)
                is HardwareInfo -> onHardwareInfo(state)
            }
        }

        private fun onHasDescriptors(hasDescriptors: HasDescriptors) {
            // The first descriptor is used as payload, so descriptors must not be empty.
            if (hasDescriptors.stats.cardPresenceState != CtlsCardRead) return
            val message = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_reading_card)
            reader.command(
                Command.ShowReadingCardMessage(
                    hasDescriptors.transaction.id, message, hasDescriptors.descriptors.first()
                )
            )
        }

        private fun onReadingCard(readingCard: ReadingCard) {
            if (readingCard.stats.cardPresenceState != CtlsCardRead) return
            // The soft reset carries the card event from the read instead of an earlier response.
            reader.command(
                Command.DoSoftReset(
                    readingCard.transaction.id, listOf(readingCard.cardEvent)
                )
            )
        }

        private fun onSoftwareInfo(softwareInfo: SoftwareInfo) {
            if (softwareInfo.stats.cardPresenceState != CtlsCardRead) return
            // Asks for further info and forwards the software response and then the first event;
            // events must not be empty.
            reader.command(
                Command.FetchInfo(
                    softwareInfo.transaction.id, listOf(softwareInfo.response, softwareInfo.events.first())
                )
            )
        }

        private fun onHardwareInfo(hardwareInfo: HardwareInfo) {
            if (hardwareInfo.stats.cardPresenceState != CtlsCardRead) return
            // Only the context of START_CONTACTLESS_TRANSACTION is used; a missing entry and a
            // null context both end in EmptyContext.
            val context = hardwareInfo.configuration.namedCommands["START_CONTACTLESS_TRANSACTION"]?.context
            if (context == null) {
                reader.command(
                    Command.Failed(hardwareInfo.transaction.id, TransactionFailureReason.EmptyContext(translations))
                )
                return
            }
            val userMsg = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_authorizing)

            // Contactless configuration built from that context, with an empty list and the value
            // of network.planet().
            val config = TransactionConfig.invoke(
                context,
                emptyList(),
                PaymentMethod.Contactless,
                network.planet()
            )
            // The first event, the hardware response and the second event are sent in that order,
            // so events needs at least two entries or the index throws.
            reader.command(
                Command.AuthRequired(
                    hardwareInfo.transaction.id,
                    userMsg,
                    config,
                    listOf(hardwareInfo.events.first(), hardwareInfo.response, hardwareInfo.events[1])
                )
            )
        }
    }
}
