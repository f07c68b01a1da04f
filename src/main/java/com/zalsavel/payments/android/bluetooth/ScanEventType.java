/*
 * Whether a scan reports a device newly seen or lost.
 */
package com.zalsavel.payments.android.bluetooth;

public enum ScanEventType {
    DeviceFound,
    DeviceLost
}
