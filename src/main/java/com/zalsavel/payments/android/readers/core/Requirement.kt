package com.zalsavel.payments.android.readers.core

/**
 * What must hold before readers can be used: a signed-in merchant, Bluetooth on, the fine location
 * permission and location turned on.
 */
enum class Requirement {
    Authentication,
    BluetoothEnabled,
    FineLocationPermission,
    LocationEnabled
}
