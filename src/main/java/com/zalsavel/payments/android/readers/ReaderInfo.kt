/*
 * Builds CardReaderStats values as new ReaderStatsSnapshot instances. One factory supplies
 * defaults, one copy replaces card presence, update status or battery, and another rebuilds the
 * battery state from a charging flag and level.
 */
package com.zalsavel.payments.android.readers

import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus

internal fun CardReaderStats.Companion.create(
    cardPresenceState: CardPresenceState = CardPresenceState.Unknown,
    batteryState: ReaderBatteryState = ReaderBatteryState.Unknown.INSTANCE,
    updateStatus: ReaderUpdateStatus = ReaderUpdateStatus.UpToDate
): CardReaderStats = ReaderStatsSnapshot(cardPresenceState, batteryState, updateStatus)

internal fun CardReaderStats.copy(
    cardPresenceState: CardPresenceState = this.cardPresenceState,
    updateStatus: ReaderUpdateStatus = this.updateStatus,
    batteryState: ReaderBatteryState = this.batteryState
): CardReaderStats = ReaderStatsSnapshot(cardPresenceState, batteryState, updateStatus)

/**
 * Defaults come from the current battery state: a Charging state gives charging=true, and the
 * level comes from toCurrentLevel. So copy(level = 50) on a Charging state stays charging at 50.
 */
internal fun CardReaderStats.copy(
    charging: Boolean = batteryState is ReaderBatteryState.Charging,
    level: Int = toCurrentLevel(batteryState)
): CardReaderStats = ReaderStatsSnapshot(cardPresenceState, ReaderBatteryState.Companion.INSTANCE.create(charging, level), updateStatus)

/**
 * An Unknown battery maps to -1, and any other subtype throws AssertionError, so a new battery
 * state kind needs its own branch here.
 */
private fun toCurrentLevel(state: ReaderBatteryState): Int {
    return when (state) {
        is ReaderBatteryState.NotCharging -> state.level
        is ReaderBatteryState.Charging -> state.level
        is ReaderBatteryState.Unknown -> -1
        else -> throw AssertionError(state)
    }
}
