/*
 * A text input that reports the Back key, as seen before the input method handles it, to a
 * registered ImeBackListener together with the current text.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class EditTextBackEvent extends TextInputEditText {
    private ImeBackListener imeBackListener;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key release triggers the callback, so one Back press notifies once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(EditTextBackEvent.this, getText().toString());
        }

        // Returns the result of the view's own key dispatch; when that is true, the event is
        // consumed before the input method receives it.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }

    // Callback interface
    public interface ImeBackListener {
        public void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
