/*
 * Rebuilds a contactless PinEntrance from the current one when a tag holds a pin event, replacing
 * its stats with the given ones and its pin with the new one.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.CtlsPinEntrance

internal class CtlsEntrancePinMapper(
    private val entrance: CtlsPinEntrance,
    private val stats: CardReaderStats
) : (TlvTag) -> CtlsPinEntrance? {
    override fun invoke(tag: TlvTag): CtlsPinEntrance? = tag.toCtlsPinEntrance()

    private fun TlvTag.toCtlsPinEntrance(): CtlsPinEntrance? =
        this.run(MiuraReaderImplKt::toPinEvent)?.let {
            CtlsPinEntrance(
                entrance.info, stats, entrance.configuration,
                entrance.transaction, it.pin
            )
        }
}
