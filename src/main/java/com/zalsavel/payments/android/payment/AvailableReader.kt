package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderBatteryState

/** A paired reader that a payment may use; online when connected or sleeping. */
class AvailableReader(
    val tag: String,
    val info: CardReaderInfo,
    val batteryState: ReaderBatteryState,
    val isOnline: Boolean,
    val reader: Reader
)
