/*
 * Decodes the first byte of an advertisement payload into a power state and a color once, at
 * construction, and the getters return those stored results.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.payments.android.readers.core.ReaderColor;

import kotlin.collections.ArraysKt;

public final class AdvertDataImpl implements AdvertData {
    private final ReaderPowerState powerState;
    private final ReaderColor color;

    /**
     * Example: a first byte of 0x22 gives (0x22 >> 5) & 3 = 1, which is PowerOn, and 0x22 & 0x1F =
     * 2, which is Ocean. A negative byte decodes correctly because the masks keep only the wanted
     * bits. Bytes after the first are ignored.
     */
    public AdvertDataImpl(byte[] array) {
        ReaderPowerState powerState;
        // Power state is held in bits 5-6 of the first byte
        switch ((ArraysKt.getLastIndex(array) >= 0 ? array[0] : 0) >> 5 & 0b00000011) {
            case 0: {
                powerState = ReaderPowerState.PowerOff;
                break;
            }
            case 1: {
                powerState = ReaderPowerState.PowerOn;
                break;
            }
            // Field values 2 and 3 are treated like 0, as powered off.
            default: {
                powerState = ReaderPowerState.PowerOff;
                break;
            }
        }
        this.powerState = powerState;
        // Color is held in the low five bits of the first byte
        switch ((ArraysKt.getLastIndex(array) >= 0 ? array[0] : 0x7F) & 0b00011111) {
            case 0:
                this.color = ReaderColor.White;
                break;
            case 1:
                this.color = ReaderColor.Black;
                break;
            case 2:
                this.color = ReaderColor.Ocean;
                break;
            // Every value from 3 to 31 lands here.
            default:
                this.color = ReaderColor.Unknown;
                break;
        }
    }

    @Override
    public ReaderPowerState getPowerState() {
        return this.powerState;
    }

    @Override
    public ReaderColor getColor() {
        return this.color;
    }
}
