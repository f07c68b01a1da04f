package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter

/**
 * The open pipe to the Touch's integrated pinpad: whole Crone frames are read from it, raw chunks
 * written to it. read returns null once the pipe is closed.
 */
internal interface PinpadSocket : CharacteristicValueWriter {
    fun read(): CroneCommand?
}

/** Listens for the pinpad being switched off; it is registered as long as it lives. */
internal interface PinpadOffListener
