/*
 * Groups the store's delivery zone, the customer address and the driver for one delivery.
 */
package com.ixtavex.ypos.terminal.core.models;

public class DeliveryDetails {

    public DeliveryZone2Store deliveryZone;
    public CustomerAddress   customerAddress;
    public DriverDetails     driver;
}
