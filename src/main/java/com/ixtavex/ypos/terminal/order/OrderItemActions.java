/*
 * Adds to the order context the display name and description of an order item, and an asynchronous
 * submit of an item within its order.
 */
package com.ixtavex.ypos.terminal.order;

import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;

public interface OrderItemActions extends OrderContext {

    String getItemDescription(OrderItem item);

    String getItemName(OrderItem item);

    rx.Single<?> submitItem(String from, String to,
                    Order order, OrderItem item);
}
