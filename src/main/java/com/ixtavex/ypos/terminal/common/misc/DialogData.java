/*
 * Holds what a dialog needs: a title, an optional message, a request code, a layout choice and the
 * DialogInterface callback. The callback is fixed at construction. The title and layout can be
 * changed later through setters.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.content.DialogInterface;

import com.ixtavex.ypos.terminal.R;

public class DialogData {
    private final rx.functions.Action1<DialogInterface> callback;
    private String title;
    private String message;
    private int requestCode;
    private DialogLayout layout;

    /**
     * Each constant carries the layout resource id used to render that kind of dialog row.
     */
    public enum DialogLayout {
        SIMPLE(R.layout.order_li_payment_instrument_simple),
        ADDRESS(R.layout.order_li_address),
        PAYMENT_INSTRUMENT(R.layout.order_li_payment_instrument);

        DialogLayout(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public final int layoutRes;
    }

    public DialogData(String title, String message, int requestCode, rx.functions.Action1<DialogInterface> callback) {
        this.title = title;
        this.message = message;
        this.requestCode = requestCode;
        this.callback = callback;
        this.layout = DialogLayout.SIMPLE;
    }

    /**
     * Leaves message null and requestCode 0, and uses the SIMPLE layout.
     */
    public DialogData(String title, rx.functions.Action1<DialogInterface> callback) {
        this.title = title;
        this.callback = callback;
        this.layout = DialogLayout.SIMPLE;
    }

    /**
     * Like the two-argument constructor, message stays null and requestCode 0, but the caller
     * chooses the layout.
     */
    public DialogData(String title, rx.functions.Action1<DialogInterface> callback, DialogLayout layout) {
        this.title = title;
        this.callback = callback;
        this.layout = layout;
    }

    public String getMessage() {
        return message;
    }

    /** The same as getCallback. */
    public rx.functions.Action1<DialogInterface> getAction() {
        return getCallback();
    }

    public rx.functions.Action1<DialogInterface> getCallback() {
        return callback;
    }

    public String getTitle() {
        return title;
    }

    public void setLayout(DialogLayout layout) {
        this.layout = layout;
    }

    public DialogLayout getLayout() {
        return layout;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setTitle(String title){
        this.title = title;
    }

}
