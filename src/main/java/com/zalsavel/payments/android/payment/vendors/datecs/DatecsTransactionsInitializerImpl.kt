/*
 * Drives the start of a Datecs card transaction by answering each registered reader's state
 * changes with commands back to that reader. When descriptors arrive it fills the configuration's
 * INIT_TRANSACTION command with date, time, a 60-second timeout, amount and type, or sends a
 * Failed command when that command, its context or a usable amount is missing. Confirmed and
 * canceled transactions are turned into a TransactionConfig and passed on as an auth or a
 * validation request, and an initialization failure becomes a Failed command. Observers are kept
 * per reader tag and subscribe only to the reader's state.
 */
package com.zalsavel.payments.android.payment.vendors.datecs

import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.CardEntryStatus
import com.zalsavel.payments.android.payment.TransactionConfig
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionsInitializer
import com.zalsavel.payments.android.payment.CalendarKt
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsTransactionsInitializer.State
import com.zalsavel.payments.android.readers.core.NumericSequence
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import java.util.Calendar

internal class DatecsTransactionsInitializerImpl(private val network: Network,
                                                 private val calendarFactory: () -> Calendar,
                                                 private val translations: Translations,
                                                 private val eventsLoop: EventsLoop) : DatecsTransactionsInitializer {

  private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

  override fun register(tag: String, model: ReaderModel, reader: Reader) {
    when (model) {
      // Only these Datecs models are handled; for any other model register returns before touching
      // the map.
      ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> {}
      else -> return
    }

    synchronized(this@DatecsTransactionsInitializerImpl) {
      // Duplicate tags throw; the observer is added to the map under the lock and subscribed after
      // the lock is released.
      if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
      // The fixed 60 becomes the TIMEOUT parameter of the init command.
      ReaderStateObserver(
        network,
        calendarFactory,
        reader,
        translations,
        60
      ).also { observers[tag] = it }
    }.also { it.register(eventsLoop) }
  }

  override fun forget(tag: String) {
    synchronized(this@DatecsTransactionsInitializerImpl) {
      // An unknown tag yields null, so nothing is unsubscribed.
      observers.remove(tag)
    }?.unregister()
  }

  private class ReaderStateObserver(
    private val network: Network,
    private val calendarFactory: () -> Calendar,
    private val reader: Reader,
    private val translations: Translations,
    private val timeoutSec: Int) {

    fun register(eventsLoop: EventsLoop) {
      reader.state.addObserver(readerStateObserver, eventsLoop)
    }

    fun unregister() {
      reader.state.removeObserver(readerStateObserver)
    }

    private val readerStateObserver = object : StateObserver<ReaderState> {
      // Every other reader state is ignored.
      override fun onNext(value: ReaderState) = when (value) {
        is TransactionReaderStates.HasDescriptors -> onHasDescriptors(value)
        is State.TransactionConfirmed -> onTransactionConfirmed(value)
        is State.TransactionCanceled -> onTransactionCanceled(value)
        is TransactionsInitializer.State.InitializationFailed -> onInitializationFailed()
        else -> Unit
      }
    }

    private fun onHasDescriptors(descriptors: TransactionReaderStates.HasDescriptors) {
      // Only the named INIT_TRANSACTION command is used, and its context travels along with the
      // RunCommand.
      val namedCommand = descriptors.configuration.namedCommands["INIT_TRANSACTION"]
      val context = namedCommand?.context

      // Checks run in order and stop at the first failure, so a missing command is reported even
      // when the context is also absent.
      if (namedCommand == null || namedCommand.commands.isEmpty()) {
        reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.NoInitTransactionCommand(translations)))
        return
      }

      if (context == null) {
        reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.EmptyContext(translations)))
        return
      }

      // Amounts above Int.MAX_VALUE (2147483647) are rejected before any parameter is set.
      if (descriptors.transaction.amount > Int.MAX_VALUE) {
        reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InvalidArguments(translations)))
        return
      }

      // One calendar instance feeds both the date and the time parameters, so they describe the
      // same moment.
      val calendar = calendarFactory()

      // Only the first command is parametrised, and it must be a ParametrisedCommand or the cast
      // throws.
      namedCommand.commands[0].run {
        this as ParametrisedCommand
        builder().apply {
          param("YYMMDD", CalendarKt.getYYMMDD(calendar))
          param("HHMMSS", CalendarKt.getHHMMSS(calendar))
          param("TIMEOUT", timeoutSec)
          param("AMOUNT", NumericSequence.Companion.of(descriptors.transaction.amount))
          // TYPE is 0x01 only for an SCA challenge entry and 0x00 for every other entry status.
          param("TYPE", if (descriptors.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge) 0x01 else 0x00)
        }
      }.also {
        // RunCommand receives the configured builder returned by the run block, together with the
        // command's context.
        reader.command(DatecsTransactionsInitializer.Command.RunCommand(it, context))
      }
    }

    private fun onInitializationFailed() {
      reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InitializationFailed(translations)))
    }

    private fun onTransactionConfirmed(confirmed: State.TransactionConfirmed) {
      // The config combines the confirmed state's context, descriptors and method with
      // network.planet(); the canceled path builds it the same way.
      val transactionConfig = TransactionConfig.invoke(
        confirmed.context,
        confirmed.descriptors,
        confirmed.method,
        network.planet()
      )

      reader.command(DatecsTransactionsInitializer.Command.RequestAuth(confirmed.transaction.id, transactionConfig, confirmed.response))
    }

    private fun onTransactionCanceled(canceled: State.TransactionCanceled) {
      val transactionConfig = TransactionConfig.invoke(
        canceled.context,
        canceled.descriptors,
        canceled.method,
        network.planet()
      )

      // A canceled transaction is passed on as a validation request, not an auth request, with the
      // transaction id and response.
      reader.command(DatecsTransactionsInitializer.Command.RequestValidation(canceled.transaction.id, transactionConfig, canceled.response))
    }

  }

}
