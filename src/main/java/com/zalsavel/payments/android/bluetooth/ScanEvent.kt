/*
 * Pairs a scan event type with the scan result it concerns.
 */
package com.zalsavel.payments.android.bluetooth

internal data class ScanEvent(val type: ScanEventType, val item: ScanResult)
