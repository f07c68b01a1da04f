/*
 * Request body carrying the single order item id for which discounts are requested.
 */
package com.ixtavex.ypos.terminal.core.models;

@SuppressWarnings({"WeakerAccess", "DefaultFileTemplate"})
public class GetDiscountsRequests {

	public String orderItemId;

	public GetDiscountsRequests(String orderItemId) {
		this.orderItemId = orderItemId;
	}
}
