/*
 * Immutable holder for the pin value that toPinEvent reads, which is always between 0 and 255 when
 * it is built there.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

final class PinEvent {
    private final int pin;

    public final int getPin() {
        return this.pin;
    }

    public PinEvent(int pin) {
        this.pin = pin;
    }
}
