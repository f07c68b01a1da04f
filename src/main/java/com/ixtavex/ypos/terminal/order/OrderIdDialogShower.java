/*
 * Holds an order id set through the fluent setOrderId and shows it in a selectable TextView.
 * show() reads whatever id was set last, so call setOrderId first; the setter returns this so the
 * two calls can be chained.
 */
package com.ixtavex.ypos.terminal.order;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;

/**
 * Shows the order's id, selectable so it can be copied.
 */
public class OrderIdDialogShower {

    private final BaseFragment host;
    private String orderId;

    public OrderIdDialogShower(BaseFragment host) {
        this.host = host;
    }

    public OrderIdDialogShower setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public void show() {
        TextView text = new TextView(host.getContext());
        text.setText(orderId);
        text.setTextIsSelectable(true);
        // Turns 24 dp into pixels with the screen density, truncated by the cast. At density 2.75
        // that is 66.0, so 66 px; the bottom padding is 0.
        int padding = (int) (24 * host.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, 0);
        AlertDialog dialog = new DialogHelper.DialogBuilder(host.getContext())
                .setTitleResId(R.string.order)
                .setCustomView(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        host.processDialog(dialog);
        dialog.show();
    }
}
