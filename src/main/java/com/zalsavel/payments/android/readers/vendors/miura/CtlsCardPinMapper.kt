/*
 * Turns a tag that holds a pin event into a contactless PinEntrance for a transaction still
 * waiting for a card. It uses the supplied stats rather than the card state's own.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.CtlsPinEntrance
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.TransactionWaitingForCard

internal class CtlsCardPinMapper(
    private val card: TransactionWaitingForCard,
    private val stats: CardReaderStats
) : (TlvTag) -> CtlsPinEntrance? {
    override fun invoke(tag: TlvTag): CtlsPinEntrance? = tag.toCtlsPinEntrance()

    private fun TlvTag.toCtlsPinEntrance(): CtlsPinEntrance? =
        this.run(MiuraReaderImplKt::toPinEvent)?.let {
            CtlsPinEntrance(
                card.info, stats, card.configuration,
                card.transaction, it.pin
            )
        }
}
