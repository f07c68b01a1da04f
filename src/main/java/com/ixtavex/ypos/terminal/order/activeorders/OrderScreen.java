package com.ixtavex.ypos.terminal.order.activeorders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.List;

import rx.Subscription;

/**
 * Surface an active-orders host exposes: session, dialog handling, resources, selected order, filter, mode
 * and the shown order list.
 */
public interface OrderScreen {

    boolean isDialogSelect();

    PosSession getCore();

    void processDialog(Dialog dialog);

    Activity getHostActivity();

    boolean hasView();

    String getString(int id);

    MainActivity getMainActivity();

    Context getContext();

    String getSelectedOrderId();

    BaseFragment getFragment();

    /**
     * Mode here is ActiveOrdersController.ActiveOrdersMode, not DisplayMode from this package.
     */
    ActiveOrdersController.ActiveOrdersMode getMode();

    void updateOrder(Order order);

    void setSelectedOrderId(String orderId);

    Subscription addSub(Subscription subscription);

    void onOrderChanged(Order order);

    void setOrders(List<Order> orders);

    void setViewMode(ActiveOrdersController.ActiveOrdersMode mode);

    OrdersFilter getOrdersFilter();
}
