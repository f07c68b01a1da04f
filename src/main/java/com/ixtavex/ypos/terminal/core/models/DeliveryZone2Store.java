/*
 * Holds a delivery zone's name, price and order minimums as set for one store; getNameSafe returns
 * "Nameless" for an empty name.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;

public class DeliveryZone2Store {

    public String       deliveryZone2StoreId;
    public String       deliveryZoneId;
    public String       storeId;
    public String       name;
    public BigDecimal   deliveryPrice;
    public BigDecimal   minimumSumForDelivery;
    public BigDecimal   minimumSumForFreeDelivery;

    public String getNameSafe() { return Utilities.isEmptyText( this.name ) ? "Nameless" : this.name; }
}
