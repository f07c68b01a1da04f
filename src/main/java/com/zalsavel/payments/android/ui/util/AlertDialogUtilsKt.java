/*
 * Shows an alert dialog bound to a lifecycle owner: the dialog is dismissed on pause, and the
 * observer is removed when the dialog is dismissed by any means.
 */
package com.zalsavel.payments.android.ui.util;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;

@SuppressWarnings("WeakerAccess")
public final class AlertDialogUtilsKt {
    public static void show(final AlertDialog.Builder builder, final LifecycleOwner owner) {
        show(builder.create(), owner);
    }

    public static void show(final AlertDialog dialog, final LifecycleOwner owner) {
        final AlertDialogLifecycleObserver observer = new AlertDialogLifecycleObserver(dialog);
        // Replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(final DialogInterface dialogInterface) {
                owner.getLifecycle().removeObserver(observer);
            }
        });
        dialog.show();
        owner.getLifecycle().addObserver(observer);
    }
}
