/*
 * Records how many units of one order item were issued; the empty constructor leaves the id null
 * and the count zero.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings("unused")
public class IssuedOrderItem {

	public String orderItemId;
	public int issuedQty;

	public IssuedOrderItem() {
	}

	public IssuedOrderItem(String orderItemId, int issuedQty) {
		this.orderItemId = orderItemId;
		this.issuedQty = issuedQty;
	}
}
