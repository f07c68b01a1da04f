/*
 * Reads the table's orders from the presenter once and turns each into a "#" label in list order.
 * The item click indexes back into that same captured list. A null or empty list fails with
 * NO_RESULTS before any dialog is built, so the subscriber always gets exactly one answer.
 */
package com.ixtavex.ypos.terminal.order;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;

import java.util.List;

import rx.SingleSubscriber;

/**
 * Lets the user pick one of the other orders on the same table. The picked order goes to the
 * subscriber; dismissing, or a table with no other orders, fails with USER_CANCELS_OPERATION or
 * NO_RESULTS.
 */
public class OrderSelectionDialogShower {

    private final BaseFragment host;
    private final SingleSubscriber<? super Object> subscriber;
    private final OrderScreenController presenter;

    public OrderSelectionDialogShower(BaseFragment host, SingleSubscriber<? super Object> subscriber, OrderScreenController presenter) {
        this.host = host;
        this.subscriber = subscriber;
        this.presenter = presenter;
    }

    public void show() {
        List<Order.OrderFromSameTable> orders = presenter.getTableOrders();
        // Both null and empty are treated as "no results". Returning here keeps an empty dialog
        // from being shown.
        if (orders == null || orders.isEmpty()) {
            subscriber.onError(new PosFailThrowable(PosFailType.NO_RESULTS));
            return;
        }
        String[] labels = new String[orders.size()];
        for (int i = 0; i < labels.length; i++) {
            // Only the order number is shown; an orderNumber of 17 becomes "#17".
            labels[i] = "#" + orders.get(i).orderNumber;
        }
        AlertDialog dialog = new AlertDialog.Builder(host.getContext())
                .setTitle(R.string.select_order)
                .setItems(labels, (d, which) -> subscriber.onSuccess(orders.get(which)))
                .setOnCancelListener(d -> subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION)))
                .create();
        host.processDialog(dialog);
        dialog.show();
    }
}
