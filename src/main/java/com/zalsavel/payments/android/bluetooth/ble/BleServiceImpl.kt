/*
 * Wraps one GATT service: it builds a wrapper for each characteristic once, at construction, and
 * routes values, errors and write completions to it by UUID. Each characteristic's property bits
 * pick a factory method. Characteristics that match no check are left out, and updates for unknown
 * UUIDs are dropped.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.zalsavel.payments.android.bluetooth.Characteristic
import java.util.UUID

internal class BleServiceImpl(service: BluetoothGattService, private val factory: CharacteristicsFactory) : BleService {

    final override val uuid = service.uuid
    private val _characteristics = service.characteristics.asSequence().mapNotNull {

        // check if characteristics is marked as indicate
        val hasIndicatePropertySet = (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0

        when {

            // The checks run in order and the first that passes decides, starting with the widest
            // combination. A characteristic with indicate set gets false for
            // useTwoWriteCharacteristicsQuirk.
            ServiceKt.isSet(it.properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ) -> factory.createStreamableWritable(it, !hasIndicatePropertySet)
            ServiceKt.isSet(it.properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ) -> factory.createStreamable(it, !hasIndicatePropertySet)
            ServiceKt.isSet(it.properties, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ) -> factory.createReadableWriteable(it)
            ServiceKt.isSet(it.properties, BluetoothGattCharacteristic.PROPERTY_WRITE) -> factory.createWritable(it)
            ServiceKt.isSet(it.properties, BluetoothGattCharacteristic.PROPERTY_READ) -> factory.createReadable(it)
            else -> null
        }

    }.toList()

    override val characteristics: List<Characteristic> get() = _characteristics

    override fun deliverValue(uuid: UUID, bs: ByteArray) {
        // With duplicate UUIDs only the first wrapper in the list receives the update.
        _characteristics.find { it.uuid == uuid }?.deliverValue(bs)
    }

    override fun deliverError(uuid: UUID, e: Throwable) {
        _characteristics.find { it.uuid == uuid }?.deliverError(e)
    }

    override fun deliverWriteFinished(uuid: UUID) {
        _characteristics.find { it.uuid == uuid }?.deliverWriteFinished()
    }

    override fun close() = _characteristics.forEach { it.close() }
}
