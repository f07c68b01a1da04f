package com.zalsavel.payments.android.readers.vendors.datecs.touchv1

import com.zalsavel.payments.android.core.DataChunk
import com.zalsavel.payments.android.readers.vendors.datecs.crone.CroneCommand
import java.io.Closeable

/**
 * The open pipe to the Touch's integrated pinpad: whole Crone frames are read from it, raw chunks
 * written to it. read returns null once the pipe is closed.
 */
internal interface PinpadSocket : Closeable {
    fun read(): CroneCommand?

    fun write(chunk: DataChunk)
}

/** Listens for the pinpad being switched off; it is registered as long as it lives. */
internal interface PinpadOffListener
