@file:JvmName("PairingKt")

package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel

/** The models a reader can be paired as; the integrated Touch pinpad is added by itself. */
val PAIRING_SUPPORTED_MODELS: List<ReaderModel> =
    listOf(ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.Miura, ReaderModel.MiuraContactless)

/** A reader seen while scanning: its names, colour, address, signal and whether it is on. */
data class Device(
    val name: String,
    val color: ReaderColor,
    val shortName: String,
    val address: String,
    val rssi: Short,
    val isPowerOn: Boolean
)

/** A model the merchant may pair, with the readers of that model seen so far. */
data class AvailableModel(val readerModel: ReaderModel, val detected: List<Device>)
