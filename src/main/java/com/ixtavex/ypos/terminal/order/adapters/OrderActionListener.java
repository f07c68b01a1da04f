/*
 * Receives taps on order tiles and decides which orders appear selectable.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import com.ixtavex.ypos.terminal.core.models.Order;

public interface OrderActionListener {
  void onOrderSelected(Order.OrderFromSameTable order);
  boolean canSelect(Order.OrderFromSameTable order);
}
