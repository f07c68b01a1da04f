/*
 * Request body that sets one order item's status, sent as text. The nullable Boolean lets the flag
 * that asks for the order to go to assembling be left unset.
 */
package com.ixtavex.ypos.terminal.core.models;

public class KitchenUpdateOrderItemRequest {

  public String orderId;
  public String orderItemId;
  public String orderItemStatus;
  public Boolean onCompletionSetOrderAssembling;

  public KitchenUpdateOrderItemRequest(String orderId, String orderItemId, String orderItemStatus,
                                       Boolean onCompletionSetOrderAssembling) {
    this.orderId = orderId;
    this.orderItemId = orderItemId;
    this.orderItemStatus = orderItemStatus;
    this.onCompletionSetOrderAssembling = onCompletionSetOrderAssembling;
  }

}
