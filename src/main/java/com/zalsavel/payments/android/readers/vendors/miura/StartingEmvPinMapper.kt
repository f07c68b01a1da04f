/*
 * Moves a starting EMV transaction into PinEntrance when a tag holds a pin event; otherwise it
 * keeps the starting state, and both are ReaderStates.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.PinEntrance
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.StartingEmvTransaction

internal class StartingEmvPinMapper(
    private val starting: StartingEmvTransaction
) : (TlvTag) -> ReaderState {
    override fun invoke(tag: TlvTag): ReaderState = tag.toReaderState()

    private fun TlvTag.toReaderState(): ReaderState =
        this.run(MiuraReaderImplKt::toPinEvent)?.let {
            // All fields carry over from the starting state, and its events fill the last
            // argument, where PinEntranceMapper passes the response.
            PinEntrance(
                starting.info, starting.stats, starting.configuration,
                starting.transaction, it.pin, starting.transactionConfig,
                starting.message, starting.events
            )
        } ?: starting
}
