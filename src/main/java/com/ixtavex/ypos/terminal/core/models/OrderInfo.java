/*
 * Holds per-key order item costs that arrive as a list of dictionary entries under the JSON key
 * "OrderItemsCosts". convertWcf turns that list into the map in convertedOrderItemsCosts, so a
 * deserialized instance needs that call before the map is read. The map field is volatile so that
 * the reference written by convertWcf is visible to other threads.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.WCFDictEntry;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderInfo {
    public List<FreeItems> availableFreeItems;
    public volatile Map<String, BigDecimal> convertedOrderItemsCosts;

    @SerializedName("OrderItemsCosts")
    public List<WCFDictEntry<String, BigDecimal>> orderItemsCostsWcf;

    /**
     * Builds an instance directly from a ready map, with both lists empty. Calling convertWcf on
     * it afterwards would replace the given map with the result of converting the empty list.
     */
    public OrderInfo(Map<String, BigDecimal> convertedOrderItemsCosts) {
        this.convertedOrderItemsCosts = convertedOrderItemsCosts;
        this.availableFreeItems = Collections.emptyList();
        this.orderItemsCostsWcf = Collections.emptyList();
    }

    public void convertWcf() {
        this.convertedOrderItemsCosts = WCFDictEntry.dictToMap(this.orderItemsCostsWcf);
        // A null conversion result becomes an empty HashMap, so after this call the map is never
        // null.
        this.convertedOrderItemsCosts = this.convertedOrderItemsCosts == null ? new HashMap<>() : this.convertedOrderItemsCosts;
    }
}
