/*
 * Defines the order-screen calls for discounts: adding a discount to an order, loading the
 * discounts available for an order under a text filter, and reloading.
 */
package com.ixtavex.ypos.terminal.order;

import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.Order;

import java.util.List;

public interface DiscountPresenter extends OrderContext {

    rx.Single<Object> addDiscount(AddDiscountRequest params);

    rx.Single<List<Discount>> loadDiscounts(Order order, String filter);

    void reload();
}
