/*
 * Pairs an order item's id with a new price; only orderItemId is read from the item, which must
 * not be null.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class PriceOverrideRequest
{
  public String orderItemId;
  public BigDecimal newPrice;

  public PriceOverrideRequest(OrderItem orderItem, BigDecimal newPrice)
  {
    this.orderItemId = orderItem.orderItemId;
    this.newPrice = newPrice;
  }
}
