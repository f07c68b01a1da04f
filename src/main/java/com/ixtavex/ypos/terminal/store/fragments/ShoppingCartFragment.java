package com.ixtavex.ypos.terminal.store.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.UiStateController;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.store.adapters.ShoppingCartAdapter;
import com.ixtavex.ypos.terminal.store.adapters.StoreView;

import java.math.BigDecimal;

/**
 * The order maker's cart: the order's rows (seats, customer, store, notes, table, items by course,
 * total) through ShoppingCartAdapter, the order total, and the order item selected for editing.
 */
public class ShoppingCartFragment extends OrderMakerBaseFragment implements StoreView {

    private final Object refreshToken = new Object();
    private RecyclerView itemsList;
    private TextView totalAmountLabel;
    private UiStateController stateSwitcher;
    private ShoppingCartAdapter cartAdapter;
    private String selectedOrderItemId = "";

    public static BaseFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putInt("layoutIdArg", R.layout.ordermaker_f_cart);
        ShoppingCartFragment fragment = new ShoppingCartFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getLogTag() {
        return "ShoppingCartFragment";
    }

    /** While this screen is up the order maker counts the cart as open. */
    @Override
    public void onStart() {
        super.onStart();
        orderMaker.setCartOpen(true);
    }

    @Override
    public void onStop() {
        orderMaker.setCartOpen(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        itemsList = view.findViewById(R.id.orderItems);
        totalAmountLabel = view.findViewById(R.id.total_amount);
        stateSwitcher = new UiStateController.Builder()
                .loadingView(view.findViewById(R.id.loading_ui))
                .contentView(view.findViewById(R.id.content_ui_placeholder))
                .errorView(view.findViewById(R.id.error_ui))
                .emptyView(view.findViewById(R.id.empty_ui))
                .build();
        ((TextView) view.findViewById(R.id.empty_ui)).setText(R.string.cart_empty);
        itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
        cartAdapter = new ShoppingCartAdapter(getContext(), this);
        itemsList.setAdapter(cartAdapter);
        notifyCartChanged();
    }

    /** Refreshes the rows shortly; changes close together are folded into one refresh. */
    public void scheduleRefresh() {
        ThreadUtils.runDelayed(this::refreshItems, 160, refreshToken);
    }

    public void refreshItems() {
        if (!hasView()) return;
        cartAdapter.refresh();
        notifyCartChanged();
    }

    /** The table is one of the cart's rows. */
    public void updateTableLabel() {
        refreshItems();
    }

    /** The customer is one of the cart's rows. */
    public void refreshCustomerChooser() {
        refreshItems();
    }

    @Override
    public BaseFragment getDialogHost() {
        return this;
    }

    @Override
    public void showEmptyState() {
        stateSwitcher.showEmpty();
    }

    @Override
    public void hideEmptyState() {
        stateSwitcher.showContent();
    }

    @Override
    public boolean isKioskMainScreen() {
        return false;
    }

    @Override
    public void notifyCartChanged() {
        if (totalAmountLabel == null) return;
        Order order = orderMaker.getOrder();
        totalAmountLabel.setText(Formatter.formatAmount(order != null ? order.getCalculatedSum() : BigDecimal.ZERO));
    }

    /** The item being edited (its id), or a screen tag when the menu is shown again. */
    @Override
    public void selectOrderItem(String orderItemId, boolean fromModifiers) {
        selectedOrderItemId = orderItemId;
        if (cartAdapter != null) {
            cartAdapter.onTitleChanged();
        }
    }

    @Override
    public String getSelectedOrderItemId() {
        return selectedOrderItemId;
    }
}
