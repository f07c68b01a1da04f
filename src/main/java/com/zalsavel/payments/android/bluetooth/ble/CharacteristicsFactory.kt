/*
 * Builds characteristic wrappers by capability for BleServiceImpl, which picks the method from the
 * property bits.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic

internal interface CharacteristicsFactory {
    fun createReadable(characteristic: BluetoothGattCharacteristic): BleCharacteristic
    fun createStreamable(characteristic: BluetoothGattCharacteristic, useTwoWriteCharacteristicsQuirk: Boolean): BleCharacteristic
    /**
     * The writable variants take mtu, which is 20 unless the caller passes another value.
     */
    fun createReadableWriteable(characteristic: BluetoothGattCharacteristic, mtu: Int = 20): BleCharacteristic
    fun createStreamableWritable(characteristic: BluetoothGattCharacteristic, useTwoWriteCharacteristicsQuirk: Boolean, mtu: Int = 20): BleCharacteristic
    fun createWritable(characteristic: BluetoothGattCharacteristic, mtu: Int = 20): BleCharacteristic
}
