/*
 * Fills an AlertDialog builder with the cancel-purchase message and yes and no buttons wired to
 * the caller's callbacks, then returns the same builder so the caller can chain more setup and
 * show it.
 */
package com.zalsavel.payments.android.ui.payment;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalsavel.payments.android.ui.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CardPaymentActivityKt {

    static final AlertDialog.Builder cancelPaymentPrompt(AlertDialog.Builder builder, Function0<Unit> onPositive, Function0<Unit> onNegative) {
        builder.setMessage(builder.getContext().getString(R.string.cancel_purchase_text));
        // The negative button runs its callback before dismissing; the positive button below
        // dismisses first and then runs its callback.
        builder.setNegativeButton(builder.getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                onNegative.invoke();
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(builder.getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                onPositive.invoke();
            }
        });
        return builder;
    }
}
