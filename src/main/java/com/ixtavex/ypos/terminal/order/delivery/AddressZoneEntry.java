/*
 * Holds one customer address with its matched delivery zone and a display description. The fields
 * are public and are filled by the constructor.
 */
package com.ixtavex.ypos.terminal.order.delivery;

import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;

public class AddressZoneEntry {

    public CharSequence zoneDescription;

    public CustomerAddress address;

    public DeliveryZone zone;

    public AddressZoneEntry(CustomerAddress address, CharSequence zoneDescription, DeliveryZone zone) {
        this.address = address;
        this.zoneDescription = zoneDescription;
        this.zone = zone;
    }

}
