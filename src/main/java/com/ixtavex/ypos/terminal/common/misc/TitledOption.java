package com.ixtavex.ypos.terminal.common.misc;

/**
 * Pairs a label with a value and a mutable selected flag; the label serves as the TextProvider
 * text.
 */
public class TitledOption<T> implements TextProvider {
    public final CharSequence label;
    public final T value;
    public boolean selected;

    public TitledOption(CharSequence label, T value, boolean selected) {
        this.label = label;
        this.value = value;
        this.selected = selected;
    }

    @Override
    public CharSequence getText() {
        return label;
    }
}
