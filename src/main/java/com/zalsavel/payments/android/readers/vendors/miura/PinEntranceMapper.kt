/*
 * Updates a PinEntrance with the pin from a pin event parsed from a tag, copying every other field
 * from the current state.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.PinEntrance

internal class PinEntranceMapper(
    private val entrance: PinEntrance
) : (TlvTag) -> PinEntrance {
    override fun invoke(tag: TlvTag): PinEntrance = tag.toPinEntrance()

    private fun TlvTag.toPinEntrance(): PinEntrance =
        this.run(MiuraReaderImplKt::toPinEvent)?.let {
            PinEntrance(
                entrance.info, entrance.stats, entrance.configuration,
                entrance.transaction, it.pin, entrance.transactionConfig,
                entrance.message, entrance.response
            )
        } ?: entrance
}
