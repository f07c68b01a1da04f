/*
 * Names ten kitchen printer slots and converts between them and an int bit mask, where the slot
 * with ordinal i uses bit 2^i. getSafe and containsIn read a mask, while toMask, getMaskShift and
 * allPrinters build one.
 */
package com.ixtavex.ypos.terminal.hardware.models;

import com.ixtavex.ypos.terminal.common.misc.TitledOption;

import java.util.ArrayList;
import java.util.List;

public enum KitchenPrinterPosition {
    KP_1, KP_2, KP_3, KP_4, KP_5, KP_6, KP_7, KP_8, KP_9, KP_10;

    /**
     * values() is kept once here so callers can reuse one array.
     */
    public static KitchenPrinterPosition[] cValues = values();

    /**
     * Decodes a mask into slots in ordinal order and ignores bits above the tenth; for example 5
     * (0b101) gives [KP_1, KP_3]. An empty result falls back to KP_1, so the list is never empty.
     */
    public static List<KitchenPrinterPosition> getSafe(int bit) {
        List<KitchenPrinterPosition> result = new ArrayList<>(5);

        if ((bit & 0b0000000001) > 0) {
            result.add(KP_1);
        }
        if ((bit & 0b0000000010) > 0) {
            result.add(KP_2);
        }
        if ((bit & 0b0000000100) > 0) {
            result.add(KP_3);
        }
        if ((bit & 0b0000001000) > 0) {
            result.add(KP_4);
        }
        if ((bit & 0b0000010000) > 0) {
            result.add(KP_5);
        }

        if ((bit & 0b0000100000) > 0) {
            result.add(KP_6);
        }
        if ((bit & 0b0001000000) > 0) {
            result.add(KP_7);
        }
        if ((bit & 0b0010000000) > 0) {
            result.add(KP_8);
        }
        if ((bit & 0b0100000000) > 0) {
            result.add(KP_9);
        }
        if ((bit & 0b1000000000) > 0) {
            result.add(KP_10);
        }


        if (result.isEmpty()) {
            result.add(KP_1);
        }

        return result;
    }

    /**
     * Unlike getSafe, this has no fallback: with mask 0, KP_1 returns false.
     */
    public boolean containsIn(int bit) {
        return ((bit & (int) Math.pow(2, ordinal())) > 0);
    }

    /**
     * Sets bits 0 to 9, which gives 1023.
     */
    public static int allPrinters() {
        int result = 0;
        for (int i = 0; i < 10; i++) {
            result |= (int) Math.pow(2, i);
        }
        return result;
    }

    /**
     * ORs the bits of the selected options only, so an option selected twice still sets one bit;
     * an empty list gives 0.
     */
    public static int toMask(List<TitledOption<KitchenPrinterPosition>> positions) {
        int result = 0;

        for (int position = 0; position < positions.size(); position++) {
            TitledOption<KitchenPrinterPosition> bitPosition = positions.get(position);

            if (bitPosition.selected) {
                result |= bitPosition.value.getMaskShift();
            }
        }

        return result;
    }

    public int getMaskShift() {
        return (int) Math.pow(2, this.ordinal());
    }

    /**
     * One-based, so KP_1 gives 1.
     */
    public int getHumanNumber() {
        return this.ordinal() + 1;
    }
}
