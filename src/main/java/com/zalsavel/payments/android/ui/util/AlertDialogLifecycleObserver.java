/*
 * Dismisses its dialog whenever the observed lifecycle reaches pause.
 */
package com.zalsavel.payments.android.ui.util;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

final class AlertDialogLifecycleObserver implements DefaultLifecycleObserver {
    //region Fields

    private final AlertDialog dialog;

    //endregion

    //region Constructors

    public AlertDialogLifecycleObserver(final AlertDialog dialog) {
        this.dialog = dialog;
    }

    //endregion

    //region Life cycle

    @Override
    public void onPause(final LifecycleOwner owner) {
        // Dismissing fires the listener installed by AlertDialogUtilsKt.show, which removes this
        // observer.
        dialog.dismiss();
    }

    //endregion
}
