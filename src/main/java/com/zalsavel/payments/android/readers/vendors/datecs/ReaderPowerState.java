package com.zalsavel.payments.android.readers.vendors.datecs;

/**
 * Whether a V2 reader advertises itself as switched on.
 */
public enum ReaderPowerState {
    PowerOn,
    PowerOff
}
