package com.zalsavel.payments.android.bluetooth.classic;

import java.io.IOException;

/**
 * Thrown when the services of a peripheral that must be bonded are asked for before bonding.
 */
public final class DeviceIsNotBondedException extends IOException {
    public DeviceIsNotBondedException() {
        super("Device is not bonded");
    }
}
