/*
 * Scans the nested tags of a tag and returns the waiting card state's stats updated with the card
 * presence state, but only when a card is presented.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.TransactionWaitingForCard

internal class TransactionCardStatsMapper(
    private val card: TransactionWaitingForCard
) : (TlvTag) -> CardReaderStats? {
    override fun invoke(tag: TlvTag): CardReaderStats? = tag.toCardStats()

    private fun TlvTag.toCardStats(): CardReaderStats? {
        val reader = this.read()
        // Only the first tag 8 is read. A state that is not presented gives null rather than stats
        // showing no card.
        return generateSequence { reader.next() }
            .firstOrNull { it.tag == 8L }
            ?.let { MiuraReaderImplKt.toCardPresenceState(it) }
            ?.takeIf { it.isCardPresented }
            ?.let { card.stats.copy(cardPresenceState = it) }
    }
}
