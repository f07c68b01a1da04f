/*
 * Scans the nested tags of a tag and returns the entrance's stats updated with the card presence
 * state, but only when that state reports a presented card.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.CtlsPinEntrance

internal class CtlsPinCardStatsMapper(
    private val entrance: CtlsPinEntrance
) : (TlvTag) -> CardReaderStats? {
    override fun invoke(tag: TlvTag): CardReaderStats? = tag.toCardStats()

    private fun TlvTag.toCardStats(): CardReaderStats? {
        val reader = this.read()
        // Only the first tag 8 is read. A state that is not presented gives null, not stats
        // marking the card as absent.
        return generateSequence { reader.next() }
            .firstOrNull { it.tag == 8L }
            ?.let { MiuraReaderImplKt.toCardPresenceState(it) }
            ?.takeIf { it.isCardPresented }
            ?.let { entrance.stats.copy(cardPresenceState = it) }
    }
}
