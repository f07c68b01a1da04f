package com.zalsavel.payments.android.core

/**
 * A last known position sent along with back-end requests; accuracy is in metres.
 */
data class LocationData(val longitude: Double, val latitude: Double, val accuracy: Double)
