/*
 * A Material text input that skips key-release and selection handling: onKeyUp reports every key
 * release as handled without the base class's processing, and selection changes run none of the
 * base handling.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class AmountTextInputEditText extends TextInputEditText {
    public AmountTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
    }
}
