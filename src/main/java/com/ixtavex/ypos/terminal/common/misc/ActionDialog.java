/*
 * Shows a list of option labels in a plain dialog; tapping a row closes the dialog and then runs
 * that option's click action with the dialog. Builder collects the options and title, and its
 * build or setCancelable call creates the dialog. setListener and setOnCloseListener both install
 * the one dismiss listener, so whichever is called last is the one that hears the dismissal.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists actions (DialogOptions): a tap runs the action and closes the dialog. The
 * listener hears when the dialog goes away, however it was closed.
 */
public class ActionDialog extends Dialog {

    public interface ActionDialogListener {
        void onDismiss();
    }

    /** The same as ActionDialogListener, under the name some callers use. */
    public interface OnCloseListener {
        void onClose();
    }

    private ActionDialog(Context context, List<DialogOptions> items, CharSequence title, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        // The same flag also governs taps outside, so a non-cancelable dialog ignores both the
        // back key and outside taps.
        setCanceledOnTouchOutside(cancelable);
        if (title != null) {
            setTitle(title);
        }
        List<CharSequence> labels = new ArrayList<>();
        // Labels are read once here; later clicks index the same items list by row position, so
        // both must keep the same order.
        for (DialogOptions item : items) {
            labels.add(item.getText());
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed before the option's action runs, so the action receives an
            // already dismissed dialog.
            dismiss();
            items.get(position).getOnClick().call(this);
        });
        setContentView(list);
    }

    public void setListener(ActionDialogListener listener) {
        setOnDismissListener(d -> listener.onDismiss());
    }

    public void setOnCloseListener(OnCloseListener listener) {
        setOnDismissListener(d -> listener.onClose());
    }

    public static class Builder {
        private final Context context;
        private List<DialogOptions> items = new ArrayList<>();
        private CharSequence title;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItems(List<DialogOptions> items, CharSequence title) {
            this.items = items;
            this.title = title;
            return this;
        }

        public ActionDialog build(boolean cancelable) {
            return new ActionDialog(context, items, title, cancelable);
        }

        /** Builds the dialog, cancelable or not. */
        public ActionDialog setCancelable(boolean cancelable) {
            return build(cancelable);
        }
    }

    /** The same as Builder. */
    public static class ActionDialogBuilder extends Builder {
        public ActionDialogBuilder(Context context) {
            super(context);
        }
    }
}
