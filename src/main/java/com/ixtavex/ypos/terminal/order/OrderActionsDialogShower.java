/*
 * Fills two parallel lists, titles and actions, appending to both in the same branch so that index
 * i of one always matches index i of the other. The clicked row's index then picks the Runnable to
 * run. Which rows appear is decided once, when show() runs.
 */
package com.ixtavex.ypos.terminal.order;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkout's order menu: the actions the order allows now (print, send to the kitchen, split
 * by seat, void), each run on the checkout presenter.
 */
public class OrderActionsDialogShower {

    private final BaseFragment host;
    private final OrderCheckoutPresenter presenter;

    public OrderActionsDialogShower(BaseFragment host, OrderCheckoutPresenter presenter) {
        this.host = host;
        this.presenter = presenter;
    }

    public void show() {
        List<String> titles = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Print is added unconditionally, so it is always row 0.
        titles.add(host.getString(R.string.print));
        actions.add(presenter::printReceipt);
        if (!presenter.isReceiptOnly()) {
            titles.add(host.getString(R.string.kitchen));
            actions.add(presenter::sendOrder);
        }
        // The null check comes first because canSplitBySeat is called on the result of the same
        // getter.
        if (presenter.getOrder() != null && presenter.getOrder().canSplitBySeat()) {
            titles.add(host.getString(R.string.split_by_seat));
            actions.add(presenter::splitBySeat);
        }
        if (presenter.isCancelable()) {
            titles.add(host.getString(R.string.str_void));
            actions.add(presenter::voidOrder);
        }
        // which indexes actions directly. For a receipt-only, cancelable order with no seat split
        // the titles are [print, void], and tapping row 1 runs voidOrder.
        AlertDialog dialog = new AlertDialog.Builder(host.requireContext())
                .setItems(titles.toArray(new CharSequence[0]), (d, which) -> actions.get(which).run())
                .create();
        host.processDialog(dialog);
        dialog.show();
    }
}
