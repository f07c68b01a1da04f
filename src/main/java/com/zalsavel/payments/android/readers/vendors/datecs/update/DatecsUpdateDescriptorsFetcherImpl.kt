/*
 * Drives the command side of a Datecs software update by answering each reader state with the next
 * reader command. When the reader reports a Fetch state, the observer checks whether the
 * configuration asks for an update. It then either finishes as up to date, fails, or starts a
 * Batch with the configured update commands. Each later Batch state makes it send the next command
 * until every command has a result. After that, it hands over the reset command and the results as
 * a Preparing status. Observers are kept per tag and watch reader state on the events loop.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher.Command
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher.State
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.R
import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus

internal class DatecsUpdateDescriptorsFetcherImpl(private val network: Network, private val translations: Translations, private val eventsLoop: EventsLoop)
    : DatecsUpdateDescriptorsFetcher {

    /**
     * Keyed by reader tag and guarded by synchronized(this); an observer's register and unregister
     * calls run outside the lock.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only these three Datecs models are observed, and other models are ignored. A duplicate
        // tag throws AssertionError.
        if (model == ReaderModel.DatecsV1 || model == ReaderModel.DatecsV2 || model == ReaderModel.DatecsTouchV1) {
            synchronized(this) {
                if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                val observer = ReaderStateObserver(network, reader, translations)
                observers[tag] = observer
                observer
            }.register(eventsLoop)
        }
    }

    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    class ReaderStateObserver(private val network: Network, private val reader: Reader, private val translations: Translations)
        : StateObserver<ReaderState> {

        override fun onNext(state: ReaderState) {
            // Reader states other than Fetch and Batch are ignored.
            when (state) {
                is State.Fetch -> onFetch(state)
                is State.Batch -> onBatch(state)
            }
        }

        fun register(loop: EventsLoop) {
            reader.state.addObserver(this, loop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }

        private fun onFetch(fetch: State.Fetch) {
            val softwareUpdate = fetch.configuration.softwareUpdate
            // Any value other than Available or Necessary finishes right away with UpToDate,
            // without looking at named commands.
            if (softwareUpdate != ReaderSoftwareUpdate.Available && softwareUpdate != ReaderSoftwareUpdate.Necessary) {
                reader.command(Command.Done(ReaderUpdateStatus.UpToDate))
            } else {
                val updateCommand: NamedCommand? = fetch.configuration.namedCommands["SOFTWARE_UPDATE"]
                // A missing entry and an entry with no commands are treated alike: both log and
                // fail with EmptySoftwareUpdateCommand and a message translated from the account
                // locale.
                if (updateCommand == null || updateCommand.commands.isEmpty()) {
                    DatecsSoftwareUpdaterKt.getReaderUpdater(Log).e("Missing software update named command")
                    val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(Command.Failed(ReaderConfigurator.Error.EmptySoftwareUpdateCommand, message))
                } else {
                    // The commands are sent only together with their context; a null context fails
                    // with EmptyContext instead.
                    updateCommand.context?.let {
                        reader.command(Command.Batch(it, updateCommand.commands))
                    } ?: run {
                        val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                        reader.command(Command.Failed(ReaderConfigurator.Error.EmptyContext, message))
                    }
                }
            }
        }

        @Suppress("ConvertToStringTemplate")
        private fun onBatch(batch: State.Batch) {
            // Each Batch state issues one command, and the number of results so far is the index
            // of the next one. For example, with 3 commands and 1 result it sends commands[1];
            // with 3 results it moves on to the reset step.
            if (batch.results.size < batch.commands.size) {
                // Optimization improvement. Right now batches are ran one by one and with this implementation command updating can partially succeed
                reader.command(Command.RunCommand(batch.commands[batch.results.size].builder()))
            } else {
                val command: NamedCommand? = batch.configuration.namedCommands["RESET_DEVICE"]
                // Reached once every command has a result. A missing or empty RESET_DEVICE entry
                // fails with EmptyResetDeviceCommand.
                if (command == null || command.commands.isEmpty()) {
                    DatecsSoftwareUpdaterKt.getReaderUpdater(Log).e("Missing reset device named command")
                    val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                    reader.command(Command.Failed(ReaderConfigurator.Error.EmptyResetDeviceCommand, message))
                } else if (command.commands.size > 1) {
                    throw AssertionError("Enforced by backend that reset named command will always be only one command")
                } else {
                    // Exactly one reset command is allowed. It is not run here but is placed in
                    // the UpdateContext with the configuration timestamp, the batch context and
                    // network.planet(). The collected results go into the Preparing status.
                    val resetCommand: ParametrisedCommand = command.commands[0]
                    reader.command(Command.Done(DatecsSoftwareUpdater.Status.Preparing(batch.results, DatecsSoftwareUpdater.UpdateContext(
                            batch.configuration.timestamp, batch.context, resetCommand, network.planet()))))
                }
            }
        }
    }
}
