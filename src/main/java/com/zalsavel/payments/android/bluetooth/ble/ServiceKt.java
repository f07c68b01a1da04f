/*
 * Checks characteristic property bits, with predefined combinations of read, write and notify
 * flags.
 */
package com.zalsavel.payments.android.bluetooth.ble;

public final class ServiceKt {
    private static final int CHARACTERISTIC_READ_NOTIFY = 18;
    private static final int CHARACTERISTIC_READ_WRITE = 10;
    private static final int CHARACTERISTIC_READ_WRITE_NOTIFY = 26;

    /**
     * True only when every bit of mask is set in value. For example, isSet(26, 18) gives 26 & 18 =
     * 18, which is true, and isSet(10, 18) gives 2, which is false.
     */
    static final boolean isSet(int value, int mask) {
        return (value & mask) == mask;
    }
}
