package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.payment.CardPaymentApp
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo

/**
 * What a Datecs reader reports in its DEVICE_INFO answer; a field it left out, or sent malformed,
 * is null.
 */
internal data class DatecsDeviceInfo(
    val serial: String?,
    val capabilities: ReaderCapabilities?,
    val software: ReaderSoftwareInfo?,
    val batteryState: ReaderBatteryState
)

/** A card application the Touch pinpad offers, with the reader's own id and its priority. */
internal data class DatecsCardPaymentApp(override val id: Int, override val name: String, val priority: Int) : CardPaymentApp

/** Which PIN attempt the pinpad is starting. */
internal enum class PinAttemptInfo {
    FirstAttempt,
    Retry,
    LastAttempt,
    None
}
