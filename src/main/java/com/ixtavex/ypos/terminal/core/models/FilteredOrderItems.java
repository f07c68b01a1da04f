/*
 * Wraps a list of orders with its size and a local flag, and builds BaseResponse values around
 * that wrapper.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "DefaultFileTemplate"})
public class FilteredOrderItems {

	public List<Order> results;
	public int count;
	public boolean isLocal;

	// results must be non-null because its size is read here; count then equals the list size at
	// construction.
	public FilteredOrderItems(List<Order> results) {
		this.results = results;
		this.count = results.size();
	}

	public static BaseResponse<FilteredOrderItems> baseResponse(List<Order> orders) {
		return new BaseResponse<>(new FilteredOrderItems(orders));
	}

	// Sets isLocal on the wrapped value after construction; the one-argument overload leaves it
	// false.
	public static BaseResponse<FilteredOrderItems> baseResponse(List<Order> orders, boolean isLocal) {
		BaseResponse<FilteredOrderItems> response = new BaseResponse<>(new FilteredOrderItems(orders));
		response.value.isLocal = isLocal;
		return response;
	}
}
