/*
 * Decodes battery details from the nested tags of a tag into a ReaderBatteryState. It wraps that
 * state, along with the fetching state's info and configuration, into a FetchingCardState.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.FetchingBatteryInfo
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.FetchingCardState

internal class FetchingCardStateMapper(
    private val fetching: FetchingBatteryInfo
) : (TlvTag) -> FetchingCardState {
    override fun invoke(tag: TlvTag): FetchingCardState = tag.toFetchingCardState()

    private fun TlvTag.toFetchingCardState(): FetchingCardState {
        // Both values start at -1, so a response without the charging-state tag ends as Unknown
        // even if a level was read.
        var percent = -1
        var state = (-1).toByte()

        val reader = this.read()
        generateSequence { reader.next() }
            .forEach {
                // Each matching tag overwrites the last value, so the final occurrence wins; the
                // level byte is masked to 0..255, so 0xFF gives 255.
                when (it.tag) {
                    // charging state
                    4361L -> state = it.get(0)
                    // battery level
                    4362L -> percent = it.get(0).toInt().and(0xff)
                }
            }

        // Charging state 0 passes false and 1 or 2 pass true to create, each with the decoded
        // percent; anything else, including -1, gives Unknown.
        return when (state.toInt()) {
            0 -> ReaderBatteryState.Companion.INSTANCE.create(false, percent)
            1, 2 -> ReaderBatteryState.Companion.INSTANCE.create(true, percent)
            else -> ReaderBatteryState.Unknown.INSTANCE
        }
            .let {
                // Battery stats are not carried into this state, only the info and configuration
                // from fetching plus the new battery state.
                FetchingCardState(
                    fetching.info, fetching.configuration, it
                )
            }
    }
}
