/*
 * Event for an order's status change, parsed from the content of a DTO with code 2.
 */
package com.ixtavex.ypos.terminal.core.models.events;

import com.ixtavex.ypos.terminal.core.models.OrderStatus;

public class OrderStatusChangedWcfEvent
extends WcfEvent {
  public String orderId;
  public OrderStatus newStatus;
  public int orderNumber;
}
