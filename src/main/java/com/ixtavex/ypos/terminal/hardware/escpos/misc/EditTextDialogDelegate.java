package com.ixtavex.ypos.terminal.hardware.escpos.misc;

import android.text.InputType;
import android.widget.EditText;

import com.ixtavex.ypos.terminal.common.misc.AfterTextWatcher;

/**
 * Describes one text field of a settings screen: its title, its starting text, the kind of input
 * it takes and what happens with the text the user enters.
 */
public abstract class EditTextDialogDelegate {

    public abstract String getTitle();

    public abstract String getInitialText();

    /**
     * Receives the entered text when the user confirms.
     */
    public void onFinish(String result) {
    }

    /**
     * Receives the text after every change.
     */
    public void onAfterTextChanged(String result) {
    }

    public boolean numbersOnly() {
        return false;
    }

    public boolean allowDecimalNumbers() {
        return false;
    }

    public boolean selectInitialText() {
        return false;
    }

    public boolean capSentences() {
        return false;
    }

    public boolean disableAutoCorrect() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean removeBackgroundIfDisabled() {
        return false;
    }

    /**
     * Applies the input kind, the starting text and the change listener to the field.
     */
    public void setupEditText(EditText editText) {
        int inputType;
        if (numbersOnly()) {
            inputType = InputType.TYPE_CLASS_NUMBER;
            if (allowDecimalNumbers()) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
            if (capSentences()) inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            if (disableAutoCorrect()) inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        editText.setInputType(inputType);
        editText.setText(getInitialText());
        if (selectInitialText()) editText.selectAll();
        else editText.setSelection(editText.getText().length());
        boolean disabled = isDisabled();
        editText.setEnabled(!disabled);
        if (disabled && removeBackgroundIfDisabled()) editText.setBackground(null);
        editText.addTextChangedListener(new AfterTextWatcher(text -> {
            onAfterTextChanged(text);
            return kotlin.Unit.INSTANCE;
        }));
    }
}
