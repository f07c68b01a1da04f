/*
 * Decodes battery details from the nested tags of a tag into a ReaderBatteryState, stores it in
 * the fetching state's stats, and builds a TransactionBatteryInfo. That result carries the rest of
 * the fetching state forward, together with the response packed as a backend command.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.copy
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.TransactionBatteryInfo
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.TransactionFetchingBatteryInfo
import com.zalsavel.payments.android.readers.vendors.miura.command.Response

internal class BatteryInfoMapper(
    private val fetching: TransactionFetchingBatteryInfo,
    private val response: Response
) : (TlvTag) -> TransactionBatteryInfo {
    override fun invoke(tag: TlvTag): TransactionBatteryInfo = tag.toBatteryInfo()

    private fun TlvTag.toBatteryInfo(): TransactionBatteryInfo {
        // Both values stay at -1 when their tag is absent, and a missing charging state gives
        // Unknown whatever the percent is.
        var percent = -1
        var state = (-1).toByte()

        val reader = this.read()
        generateSequence { reader.next() }
            .forEach {
                // A later duplicate tag overwrites an earlier value, and the level byte is masked,
                // so 0xC8 becomes 200 rather than -56.
                when (it.tag) {
                    // charging state
                    4361L -> state = it.get(0)
                    // battery level
                    4362L -> percent = it.get(0).toInt().and(0xff)
                }
            }

        // State 0 passes false to create and states 1 and 2 pass true; any other value, including
        // the -1 default, gives Unknown.
        return when (state.toInt()) {
            0 -> ReaderBatteryState.Companion.INSTANCE.create(false, percent)
            1, 2 -> ReaderBatteryState.Companion.INSTANCE.create(true, percent)
            else -> ReaderBatteryState.Unknown.INSTANCE
        }
            .let { fetching.stats.copy(batteryState = it) }
            .let {
                TransactionBatteryInfo(
                    fetching.info, it,
                    fetching.configuration, fetching.transaction,
                    fetching.events, response.packToBackendCommand()
                )
            }
    }
}
