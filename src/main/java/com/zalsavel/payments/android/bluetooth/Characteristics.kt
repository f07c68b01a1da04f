package com.zalsavel.payments.android.bluetooth

import java.io.Closeable
import java.util.UUID

/**
 * One characteristic of a Service, known by its UUID; closing it releases its buffers.
 */
interface Characteristic : Closeable {
    val uuid: UUID
}

/**
 * A characteristic whose values arrive as a stream: each reader gets every chunk after it opened.
 */
interface StreamableCharacteristic : Characteristic {
    fun newReader(): CharacteristicValueReader
}

/**
 * A characteristic whose current value is read on demand.
 */
interface ReadableCharacteristic : Characteristic {
    fun newReader(): CharacteristicValueReader
}

/**
 * A characteristic that takes data through writers.
 */
interface WritableCharacteristic : Characteristic {
    fun newWriter(): CharacteristicValueWriter
}

/**
 * A service of a Peripheral with its characteristics.
 */
interface Service : Closeable {
    val uuid: UUID
    val characteristics: List<Characteristic>
}
