/*
 * Builds a discount request from a discount, its order and optionally some order items, copying
 * the discount's ids, value and type and reducing the items to their ids.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AddDiscountRequest {

    public String discountId;

    public String discountVersionId;

    public BigDecimal discountValue;

    public DiscountValueType valueType;

    public List<String> orderItemIds;

    public boolean isAggregate;
    public boolean isOpen;

    /**
     * Transient, so serialization skips it: the order is sent only as orderId, and this reference
     * stays for local use.
     */
    public transient Order order;

    public String orderId;

    public AddDiscountRequest(Discount discount, List<OrderItem> orderItems, Order order) {
        this.discountVersionId = discount.discountVersionId;
        this.discountId = discount.discountId;
        this.discountValue = discount.value;
        this.valueType = discount.type;
        this.isAggregate = discount.isAggregatable();
        this.orderId = order.orderId;
        this.order = order;

        // For a null or empty item list orderItemIds stays null; otherwise it gets one id per
        // item, in list order.
        if (!Utilities.isEmptyCollection(orderItems)) {
            this.orderItemIds = new ArrayList<>();
            for (int instanceCounter = 0; instanceCounter < orderItems.size(); instanceCounter++) {
                this.orderItemIds.add(orderItems.get(instanceCounter).orderItemId);
            }
        }
    }

}
