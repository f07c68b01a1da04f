/*
 * Shows a horizontal strip of the orders that share the current table, taken from the view's
 * presenter, and scrolls to the presenter's current order. show makes the strip visible and calls
 * refresh. refresh defers refreshList through ThreadUtils, and refreshList fills the adapter only
 * while the view is attached to a window. canSelect marks only the entry whose id equals the
 * current order's id. Tapping an entry passes it to the presenter's mergeTableOrder.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.adapters.OrderActionListener;
import com.ixtavex.ypos.terminal.order.adapters.OrdersAdapter;
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController;
import com.ixtavex.ypos.terminal.order.host.OrderView;

import java.util.List;

public class OrdersListView implements NotificationCenter.NotificationObserver, OrderActionListener {

    private final View view;
    private final OrderView screen;
    private OrdersAdapter adapter;
    public RecyclerView recyclerView;

    public OrdersListView(View view, OrderView screen) {
        this.view = view;
        this.screen = screen;

        ButterKnife.bind(this, view);

        // setup listing
        adapter = new OrdersAdapter(this);
        // With stable ids, the adapter must give each order the same id on every setOrders call so
        // RecyclerView can keep item identity.
        adapter.setHasStableIds(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        screen.getObserversManager().addObserver(this, new int[]{NotificationCenter.ordersUpdated});
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        refresh();
    }

    public void refresh() {
        // The list is rebuilt later rather than now, so a call made before the view is attached
        // does nothing once the deferred run finds it detached.
        ThreadUtils.runDelayed(this::refreshList, 16, this);
    }

    private void refreshList() {
        // While detached, the adapter keeps its previous orders until a later refresh.
        if (!view.isAttachedToWindow()) {
            return;
        }

        OrderScreenController o = screen.getPresenter();
        List<Order.OrderFromSameTable> orders = o.getTableOrders();
        adapter.setOrders(orders);
        Order selectedOrder = o.getOrder();

        // Scrolls to the first entry whose orderId equals the current order's. For example,
        // current id B in [A, B, C] scrolls to position 1. With no current order or no match, the
        // scroll position stays as it is.
        if (selectedOrder != null) {
            for (int i = 0; i < orders.size(); i++) {
                Order.OrderFromSameTable order = orders.get(i);
                if (order.orderId.equals(selectedOrder.orderId)) {
                    recyclerView.smoothScrollToPosition(i);
                    return;
                }
            }
        }
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public int getVisibility() {
        return view.getVisibility();
    }

    @Override
    public boolean canSelect(Order.OrderFromSameTable order) {
        Order selected = screen.getPresenter().getOrder();
        // With no current order, every entry reports false.
        if (selected == null) {
            return false;
        }
        return selected.orderId.equals(order.orderId);
    }

    @Override
    public void onOrderSelected(Order.OrderFromSameTable order) {
        OrderScreenController o = screen.getPresenter();
        // The list is not refreshed here; it changes only on the next show or refresh.
        o.mergeTableOrder(order);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
    }
}
