/*
 * Lists discount trigger kinds with fixed numeric codes; code 13 is unassigned, and no lookup from
 * code to constant exists here.
 */
package com.ixtavex.ypos.terminal.core.models;

public enum TriggerTypes {
    MinOrder(0),
    GroupQuantity(1),
    GroupAmount(2),
    ProductsQuantity(3),
    ProductsAmount(4),
    TargetCustomer(5),
    TargetCustomerGroup(6),
    LinkedCoupon(7),
    CustomerPoints(8),
    MenuCategory(9),
    MenuItems(10),
    PredefinedGroup(11),
    TimePeriod(12),
    Stores(14),
    ProductsSet(15);

    public final int code;

    TriggerTypes(int code) {
        this.code = code;
    }
}
