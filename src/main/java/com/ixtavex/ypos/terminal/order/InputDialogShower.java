/*
 * Shows a single EditText in a dialog and answers the SingleSubscriber exactly once per user
 * choice. OK passes the typed text as it is, with no trimming, so an empty field gives an empty
 * string rather than an error. The Cancel button and the dialog's cancel listener both go through
 * cancel(), so both end in the same error.
 */
package com.ixtavex.ypos.terminal.order;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import rx.SingleSubscriber;

/**
 * Asks for a gift card's number during checkout (the kiosk asks it in GiftCardDialog). OK hands the text on; Cancel or dismissing fails with
 * USER_CANCELS_OPERATION.
 */
public class InputDialogShower {

    private final BaseFragment host;
    private final SingleSubscriber<? super String> subscriber;

    public InputDialogShower(BaseFragment host, SingleSubscriber<? super String> subscriber) {
        this.host = host;
        this.subscriber = subscriber;
    }

    public void show() {
        EditText input = new EditText(host.getContext());
        input.setSingleLine(true);
        AlertDialog dialog = new DialogHelper.DialogBuilder(host.getContext())
                .setTitleResId(R.string.gift_card)
                .setCustomView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> subscriber.onSuccess(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancel())
                .create();
        // Covers back press or an outside tap. Without it those exits would reach neither
        // onSuccess nor onError.
        dialog.setOnCancelListener(d -> cancel());
        host.processDialog(dialog);
        dialog.show();
    }

    /**
     * The one place the cancel error is built, shared by both exits.
     */
    private void cancel() {
        subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION));
    }
}
