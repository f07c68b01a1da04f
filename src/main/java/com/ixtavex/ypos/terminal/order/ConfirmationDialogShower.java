package com.ixtavex.ypos.terminal.order;

import android.app.Dialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import rx.SingleSubscriber;

/**
 * Asks the user to confirm during checkout. Yes gives true, No gives false, and dismissing the
 * dialog fails with USER_CANCELS_OPERATION. The shown dialog is kept in the Ref so the caller can
 * close it when the question times out.
 */
public class ConfirmationDialogShower {

    private final Context context;
    private final SingleSubscriber<? super Boolean> subscriber;
    private final Ref<Dialog> dialogRef;

    public ConfirmationDialogShower(Context context, SingleSubscriber<? super Boolean> subscriber, Ref<Dialog> dialogRef) {
        this.context = context;
        this.subscriber = subscriber;
        this.dialogRef = dialogRef;
    }

    public void show() {
        if (context == null) return;
        AlertDialog dialog = new DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.confirm)
                .setPositiveButton(android.R.string.yes, (d, which) -> subscriber.onSuccess(true))
                .setNegativeButton(android.R.string.no, (d, which) -> subscriber.onSuccess(false))
                .create();
        dialog.setOnCancelListener(d -> subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION)));
        dialogRef.value = dialog;
        dialog.show();
    }
}
