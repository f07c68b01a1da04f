/*
 * Turns the three callbacks of TextWatcher into one callback that also receives the field, so one
 * listener can serve several fields and tell them apart. Only afterTextChanged reports; the other
 * two callbacks do nothing.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Passes every text change of one field to a listener, with the field and its new text.
 */
public class TextChangeWatcher implements TextWatcher {

    public interface TextChangeListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText view;
    private final TextChangeListener listener;

    public TextChangeWatcher(EditText view, TextChangeListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        listener.onTextChanged(view, s.toString());
    }
}
