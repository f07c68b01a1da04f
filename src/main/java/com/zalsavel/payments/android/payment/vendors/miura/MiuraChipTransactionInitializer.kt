/*
 * Starts the contact (chip) part of a Miura card transaction by watching each registered reader's
 * state and answering certain states with the next reader command. The outer class keeps one
 * ReaderStateObserver per tag in a map guarded by the instance lock. register builds and stores an
 * observer, then attaches it to the reader's state on the events loop, and forget detaches it
 * again. Each observer turns HasDescriptors, ReadingCard, BatteryInfo, SoftwareInfo and
 * InitializationFailed into one command each and ignores every other state. Every handler does
 * nothing unless the card presence state is CardInserted.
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
import com.zalsavel.payments.android.payment.CalendarKt
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.Command
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.BatteryInfo
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.InitializationFailed
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.ReadingCard
import com.zalsavel.payments.android.payment.vendors.miura.MiuraTransactionInitializer.State.SoftwareInfo
import com.zalsavel.payments.android.readers.core.CardPresenceState.CardInserted
import com.zalsavel.payments.android.readers.core.NumericSequence
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import java.util.Calendar

internal class MiuraChipTransactionInitializer(
    private val network: Network,
    private val calendarFactory: () -> Calendar,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : MiuraTransactionInitializer {
    /**
     * Maps each tag to its observer; it is only read or changed inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Both Miura models are accepted, so a MiuraContactless reader gets chip handling too;
        // other models return without error.
        if (model != ReaderModel.MiuraContactless && model != ReaderModel.Miura) return // not our business
        // The observer leaves the lock as the block's result and is attached afterwards, so adding
        // the state listener never runs while the map lock is held.
        synchronized(this) {
            // A second register for the same tag throws instead of replacing, so a tag must be
            // forgotten before it is reused.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            val observer = ReaderStateObserver(reader, network, calendarFactory, translations)
            observers[tag] = observer
            observer
        }.run { register(eventsLoop) }
    }

    override fun forget(tag: String) {
        // Removal happens under the lock and unregistering outside it; an unknown tag gives null,
        // so nothing happens.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val network: Network,
        private val calendarFactory: () -> Calendar,
        private val translations: Translations
    ) {
        /**
         * States are delivered on the given loop, so every handler below runs there.
         */
        fun register(loop: EventsLoop) = reader.state.addObserver(readerStateObserver, loop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)

        /**
         * Built once at construction, so register and unregister always pass the same listener
         * instance; states not matched by the when are dropped.
         */
        private val readerStateObserver = StateObserver<ReaderState> { state ->
            when (state) {
                is HasDescriptors -> onHasDescriptors(state)
                is ReadingCard -> onReadingCard(state)
                is BatteryInfo -> onBatteryInfo(state)
                is SoftwareInfo -> onSoftwareInfo(state)
                is InitializationFailed -> onInitializationFailed(state)
            }
        }

        private fun onHasDescriptors(hasDescriptors: HasDescriptors) {
            // Without an inserted card nothing is sent; otherwise the message goes out with an
            // empty byte array as payload.
            if (hasDescriptors.stats.cardPresenceState != CardInserted) return
            val message = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_reading_card)
            reader.command(
                Command.ShowReadingCardMessage(
                    hasDescriptors.transaction.id, message, byteArrayOf()
                )
            )
        }

        private fun onReadingCard(readingCard: ReadingCard) {
            // While the card is read, the next step asks for battery state and forwards no earlier
            // responses.
            if (readingCard.stats.cardPresenceState != CardInserted) return
            reader.command(
                Command.FetchBatteryState(
                    readingCard.transaction.id, emptyList()
                )
            )
        }

        private fun onBatteryInfo(batteryInfo: BatteryInfo) {
            // The battery response is passed on with the soft reset command.
            if (batteryInfo.stats.cardPresenceState != CardInserted) return
            reader.command(
                Command.DoSoftReset(
                    batteryInfo.transaction.id, listOf(batteryInfo.response)
                )
            )
        }

        private fun onSoftwareInfo(softwareInfo: SoftwareInfo) {
            if (softwareInfo.stats.cardPresenceState != CardInserted) return
            // The configuration needs a START_EMV_TRANSACTION entry with at least one command and
            // a context; otherwise the transaction fails with NoInitTransactionCommand or
            // EmptyContext, and no EMV start is sent.
            val initTransaction = softwareInfo.configuration.namedCommands["START_EMV_TRANSACTION"]
            if (initTransaction == null || initTransaction.commands.isEmpty()) {
                reader.command(
                    Command.Failed(
                        softwareInfo.transaction.id,
                        TransactionFailureReason.NoInitTransactionCommand(translations)
                    )
                )
                return
            }
            val context = initTransaction.context
            if (context == null) {
                reader.command(
                    Command.Failed(softwareInfo.transaction.id, TransactionFailureReason.EmptyContext(translations))
                )
                return
            }
            // A new calendar is made on each call, and date and time are both read from it, so the
            // two parameters describe the same moment.
            val calendar = calendarFactory.invoke()
            // Only the first command is used, and it must be a ParametrisedCommand; its builder
            // then gets the YYMMDD, HHMMSS and AMOUNT parameters.
            val command = (initTransaction.commands.first() as ParametrisedCommand).builder()
            command.param("YYMMDD", CalendarKt.getYYMMDD(calendar))
            command.param("HHMMSS", CalendarKt.getHHMMSS(calendar))
            command.param("AMOUNT", NumericSequence.Companion.of(softwareInfo.transaction.amount))
            val userMsg = translations.translate(Translations.LocaleSource.Account, R.string.card_reader_authorizing)

            // Chip configuration built from the command context, with an empty list and the value
            // of network.planet().
            val config = TransactionConfig.invoke(
                context,
                emptyList(),
                PaymentMethod.Chip,
                network.planet()
            )
            // events must not be empty, because first() throws on an empty list; the first event
            // and the software response go with the start command.
            reader.command(
                Command.StartEmvTransaction(
                    softwareInfo.transaction.id,
                    config,
                    command,
                    userMsg,
                    listOf(softwareInfo.events.first(), softwareInfo.response)
                )
            )
        }

        private fun onInitializationFailed(initializationFailed: InitializationFailed) {
            // Status 65 is reported as CanceledByReader; any other status is reported as
            // InitializationFailed.
            if (initializationFailed.stats.cardPresenceState != CardInserted) return
            reader.command(
                Command.Failed(
                    initializationFailed.transaction.id,
                    if (initializationFailed.status == 65)
                        TransactionFailureReason.CanceledByReader(translations)
                    else TransactionFailureReason.InitializationFailed(translations)
                )
            )
        }
    }
}
