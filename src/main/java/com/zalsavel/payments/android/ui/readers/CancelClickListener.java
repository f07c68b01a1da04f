package com.zalsavel.payments.android.ui.readers;

import android.content.DialogInterface;

/**
 * The negative button of a dialog that only dismisses it.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    static final CancelClickListener instance = new CancelClickListener();

    private CancelClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
