/*
 * Immutable value holding a reader's software, firmware and optional Bluetooth version details.
 */
package com.zalsavel.payments.android.readers.core

data class ReaderSoftwareInfo(
    val softwareVersionCode: Long,
    val softwareVersionName: String?,
    val firmwareVersion: String?,
    val bluetoothVersion: String? = null,
)
