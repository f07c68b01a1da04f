/*
 * Which discovery a scanner runs: classic Bluetooth or Low Energy.
 */
package com.zalsavel.payments.android.bluetooth;

public enum ScannerType {
    Classic,
    LowEnergy
}
