/*
 * Data holder for one order line reported in an error, naming the menu item, quantity, weight and
 * chosen modifiers by id.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

@SuppressWarnings("InterfaceNeverImplemented")
public class OrderItemErrorInfo {
    // region Dto properties
    public String menuItemId;
    public String name;
    public int quantity;
    /**
     * The weight travels under the JSON key "Weight", whatever naming policy the Gson instance
     * applies to the other fields.
     */
    @SerializedName("Weight")
    public BigDecimal measuredAmount;
    public List<String> commonModifierIds;
    public List<String> relatedModifierIds;
    //endregion
}
