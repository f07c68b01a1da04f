/*
 * Pairs a value with a label; the label can only be checked for emptiness, using
 * Utilities.isEmptyText.
 */
package com.ixtavex.ypos.terminal.common.misc;

import com.ixtavex.ypos.terminal.common.util.Utilities;

public class LabeledValue<T> {
    public final T value;
    private final String label;

    public LabeledValue(T s, String l) {
        this.value = s;
        this.label = l;
    }

    public boolean isLabelEmpty() {
        return Utilities.isEmptyText(label);
    }
}
