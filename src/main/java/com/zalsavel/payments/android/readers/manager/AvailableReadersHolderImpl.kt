/*
 * Converts reader manager states into the available-readers state that is exposed through
 * getState. Each call to map feeds the incoming ReadersManager.State through reduce and stores the
 * result, so the held value always reflects the most recent manager state. Until the first map
 * call, the held value is Loading. Only HasReaders produces real entries, and those are built by
 * toAvailableReaders.
 */
package com.zalsavel.payments.android.readers.manager

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.payment.AvailableReader
import com.zalsavel.payments.android.payment.AvailableReadersProvider
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderBatteryState

/**
 * Internal available readers holder implementation
 */
internal class AvailableReadersHolderImpl : AvailableReadersHolder {

    /**
     * The output depends only on the kind of readersState. Loading and NoUserProfile both give
     * Loading. Initial and Paused both give NotInitialized. Empty gives an empty reader list.
     */
    internal fun reduce(
        currentState: AvailableReadersProvider.State,
        readersState: ReadersManager.State
    ): AvailableReadersProvider.State {
        return when (readersState) {
            is ReadersManager.State.Loading -> AvailableReadersProvider.State.Loading.INSTANCE
            is ReadersManager.State.Empty -> AvailableReadersProvider.State.AvailableReaders(
                emptyList()
            )
            is ReadersManager.State.HasReaders -> AvailableReadersProvider.State.AvailableReaders(
                readersState.toAvailableReaders()
            )
            is ReadersManager.State.Initial -> AvailableReadersProvider.State.NotInitialized.INSTANCE
            is ReadersManager.State.Paused -> AvailableReadersProvider.State.NotInitialized.INSTANCE
            is ReadersManager.State.NoUserProfile -> AvailableReadersProvider.State.Loading.INSTANCE
            else -> throw AssertionError(readersState)
        }
    }

    /**
     * Disconnected readers that are disabled, and connected readers that are in a transaction, are
     * dropped first. Each remaining state is then paired with the Reader from observers under its
     * tag, and states with no observer are skipped. For example, the states [Connected in
     * transaction, Sleeping with observer, Disconnected without observer] yield a single entry,
     * for the sleeping reader, with Unknown battery and true as the fourth argument.
     */
    private fun ReadersManager.State.HasReaders.toAvailableReaders(): List<AvailableReader> {
        return readers
            .filter { reader -> !(reader is CardReaderState.Disconnected && reader.disabled || reader is CardReaderState.Connected && reader.inTransaction) }
            .mapNotNull {
                Pair(
                    observers[it.tag]?.reader ?: return@mapNotNull null,
                    it
                )
            }
            .map { (reader: Reader, state: CardReaderState) ->
                when (state) {
                    is CardReaderState.Connected -> AvailableReader(
                        state.tag,
                        state.info,
                        state.batteryState,
                        true,
                        reader
                    )
                    else -> AvailableReader(
                        state.tag,
                        state.info,
                        ReaderBatteryState.Unknown.INSTANCE,
                        state is CardReaderState.Sleeping,
                        reader
                    )
                }
            }
    }

    /**
     * The initial value is Loading, so observers see Loading until map has run.
     */
    private val state = MutableState.create<AvailableReadersProvider.State>(AvailableReadersProvider.State.Loading.INSTANCE)
    override fun getState(): com.zalsavel.android.commons.state.State<AvailableReadersProvider.State> = state

    override fun map(readersState: ReadersManager.State) {
        // update hands the current value to reduce and stores whatever reduce returns.
        state.update {
            reduce(
                it,
                readersState
            )
        }
    }
}
