/*
 * Holds the names, service UUIDs and manufacturer data parsed from a BLE advertisement.
 */
package com.zalsavel.payments.android.bluetooth.ble

import android.util.SparseArray
import java.util.UUID

data class AdvertData(val shortName: String?, val completeName: String?,
                      val services: List<UUID>?, val manufacturerData: SparseArray<ByteArray>?)
