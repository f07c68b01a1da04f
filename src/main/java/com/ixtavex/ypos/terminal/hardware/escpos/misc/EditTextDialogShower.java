/*
 * Builds and shows an alert holding one EditText that the delegate configures. OK passes the
 * field's current text to the delegate's onFinish. Cancel only dismisses, so onFinish is not
 * called. When a host is given, it processes the dialog before the dialog is shown.
 */
package com.ixtavex.ypos.terminal.hardware.escpos.misc;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.ixtavex.ypos.terminal.common.misc.DialogHost;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;

/**
 * The text-entry dialog of the settings screens: one field set up by the delegate, whose text
 * goes to the delegate's onFinish when the user confirms.
 */
public class EditTextDialogShower {
    private final Context context;
    private final DialogHost host;
    private final boolean cancelable;
    private final EditTextDialogDelegate delegate;

    public EditTextDialogShower(Context context, DialogHost host, boolean cancelable, EditTextDialogDelegate delegate) {
        this.context = context;
        this.host = host;
        this.cancelable = cancelable;
        this.delegate = delegate;
    }

    public AlertDialog show() {
        EditText editText = new EditText(context);
        // Each show builds a new field and sets it up once, so text listeners never pile up on a
        // reused view.
        delegate.setupEditText(editText);
        AlertDialog dialog = new DialogHelper.DialogBuilder(context)
                .setTitle(delegate.getTitle())
                .setCustomView(editText)
                .setPositiveButton(android.R.string.ok, (d, which) -> delegate.onFinish(editText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss())
                .setCancelable(cancelable)
                .create();
        // The host is optional; without one the dialog is shown as built.
        if (host != null) host.processDialog(dialog);
        dialog.show();
        return dialog;
    }
}
