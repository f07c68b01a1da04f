package com.ixtavex.ypos.terminal.order.activeorders;

import com.ixtavex.ypos.terminal.core.models.Order;

/**
 * The closed-orders list's host: told of the order picked and asked to reload; a customer's host
 * gives the customer whose orders are listed.
 */
public interface OrderCallback {

    void onOrderSelected(Order order);

    void onOrdersChanged();

    default String getCustomerId() {
        return null;
    }
}
