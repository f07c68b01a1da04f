/*
 * Shows closed orders and decides what happens when the user picks one. On tablets, onViewCreated
 * puts the list and a checkout pane side by side, and a selection narrows the list and loads the
 * order into that pane. On phones, an order with at most one transaction opens checkout directly;
 * otherwise an action dialog offers its transactions or its details. Child fragments are found
 * again by tag, so the tags used when adding them must match the lookup helpers. Transactions are
 * fetched asynchronously from the session's payment module, and the subscription is registered
 * through addSub.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseParentFragment;
import com.ixtavex.ypos.terminal.common.misc.ActionDialog;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.activeorders.OrderCallback;

import java.util.ArrayList;
import java.util.List;

public class ClosedOrdersFragment extends BaseParentFragment implements OrderCallback {

    public static ClosedOrdersFragment newInstance() {
        ClosedOrdersFragment fragment = new ClosedOrdersFragment();
        Bundle args = new Bundle();
        // onViewCreated fills center_pane and right_pane on tablets, so the tablet layout passed
        // here must contain both containers.
        args.putInt("layoutIdArg", DeviceUtils.isTablet() ? R.layout.closedorders_f_tablet : R.layout.parent_f);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilt each time a phone selection opens the action dialog; clearItemSelection reads the
     * last built list.
     */
    private List<DialogOptions> dialogItems;

    @Override
    public String getLogTag() {
        return "ClosedOrdersFragment";
    }

    public String getSubtitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setPadding(0, 0, 0, 0);
        BaseFragment mainFragment = ClosedOrdersListFragment.newInstance(0);

        // if tablet, replace center pane with new fragment and add OrderCheckoutFragment in right pane
        if (DeviceUtils.isTablet()) {

            // The checkout pane is added under the tag "OrderCheckoutGodFragment", which
            // getCheckoutFragment looks up. commitAllowingStateLoss lets the transaction go
            // through even after the state has been saved, instead of throwing.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.center_pane, mainFragment, mainFragment.getLogTag())
                    .replace(R.id.right_pane, OrderCheckoutFragment.newInstance(null, true, false, false, null), "OrderCheckoutGodFragment")
                    .commitAllowingStateLoss();

            getBaseActivity().updateLayout();
        } else {
            // if phone, replace master layout fragment with new fragment
            replaceFragment(null, mainFragment, R.id.fragmentContainer, false, false);
        }
    }

    @Override
    public void onOrderSelected(final Order order) {
        if (order == null) {
            return;
        }

        boolean isTablet = DeviceUtils.isTablet();
        // Decides between going straight to checkout and offering a choice. With one transaction
        // this is true and the phone opens checkout at once; with two or more it is false and the
        // action dialog is shown.
        boolean fastLoad = Utilities.sizeOf(order.transactions) <= 1;
        final ClosedOrdersListFragment listFragment = getClosedOrdersListFragment();

        if (isTablet) {
            // Filters the list down to the selected order and refreshes the checkout pane in
            // place, without starting a new screen.
            listFragment.applySearchText(order.orderId);
            getCheckoutFragment().updateOrder(order);
        } else {
            if (fastLoad) {
                // Clears the list filter before leaving for the checkout screen, so the full list
                // is shown on return.
                listFragment.applySearchText(null);
                clearItemSelection();
                IntentHelper.startOrderCheckout(getActivity(), order, true, false, false, null);
            } else {
                // Narrows the list to this order only while the dialog is open; the close listener
                // below undoes it.
                listFragment.applySearchText(order.orderId);

                dialogItems = new ArrayList<>();
                dialogItems.add(
                        new DialogOptions(
                                getString(R.string.transactions),
                                null,
                                isTablet ? R.drawable.ic_transactions_24 : R.drawable.ic_transactions,
                                di -> onTransactionsClicked(order, di),
                                !fastLoad
                        )
                );
                dialogItems.add(
                        new DialogOptions(
                                getString(R.string.details),
                                null,
                                R.drawable.ic_details,
                                di -> onDetailsClicked(order, di)
                        )
                );

                ActionDialog.Builder builder = new ActionDialog.Builder(getContext());
                ActionDialog dialog = builder.setItems(dialogItems, null)
                        .build(true);
                // Closing the dialog in any way resets the search filter, so the list is never
                // left narrowed to one order.
                dialog.setOnCloseListener(new ActionDialog.OnCloseListener() {
                    @Override
                    public void onClose() {
                        // on close, clear list selection
                        listFragment.applySearchText(null);
                    }
                });

                processDialog(dialog);
                dialog.show();
            }
        }

    }
    private void onTransactionsClicked(Order order, DialogInterface dialog) {
        loadTransactions(order);
    }

    private void onDetailsClicked(Order order, DialogInterface dialog) {
        IntentHelper.startOrderCheckout(getActivity(), order, true, false, false, null);
    }

    @Override
    public void onOrdersChanged() {}

    /**
     * Only meaningful on tablets, where onViewCreated adds the checkout pane under this tag.
     */
    private OrderCheckoutFragment getCheckoutFragment() {
        return (OrderCheckoutFragment) findChildFragment("OrderCheckoutGodFragment");
    }

    private void clearItemSelection() {
        // Acts only on tablets that have a non-empty item list: each option is marked
        // non-cancelable and then pushed to the main activity as menu options.
        if (DeviceUtils.isTablet() && !Utilities.isEmpty(dialogItems)) {
            for (int i = 0; i < dialogItems.size(); i++) {
                dialogItems.get(i).cancelable = false;
            }
            getMainActivity().setMenuOptions(dialogItems, true);
        }
    }

    /**
     * Looks up the list fragment by the tag "ClosedOrdersListFragment"; the list must have been
     * added under that tag for selection handling to work.
     */
    private ClosedOrdersListFragment getClosedOrdersListFragment() {
        return (ClosedOrdersListFragment) findChildFragment("ClosedOrdersListFragment");
    }

    /**
     * Requests the receipts for the order id. On success they are shown in a transactions dialog;
     * on failure the error is only logged and nothing is shown.
     */
    private void loadTransactions(final Order order) {
        addSub(
                PosAccount.getSession().getPaymentModule().getReceipts(order.orderId, null)
                        .subscribe(t -> showTransactions(order, t),
                                AppLogger::logException
                        )
        );
    }

    /**
     * The receipts list is passed on as a raw List to the dialog shower, together with this
     * fragment and the order.
     */
    private void showTransactions(Order order, List transactions) {
        new OrderTransactionDialogShower(this, order, transactions).show();
    }
}
