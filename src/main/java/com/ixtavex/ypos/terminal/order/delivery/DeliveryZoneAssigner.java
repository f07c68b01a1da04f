/*
 * Matches customer addresses against a list of delivery zones and collects the results as
 * AddressZoneEntry rows. setZones stores the zones and the store's sort setting. addAddresses then
 * passes both to DeliveryZone.getDeliveryZone for each address, so the zones should be set first.
 */
package com.ixtavex.ypos.terminal.order.delivery;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.DeliveryZoneSort;
import com.ixtavex.ypos.terminal.core.models.Store;

import java.util.ArrayList;
import java.util.List;

public class DeliveryZoneAssigner {

    public List<AddressZoneEntry> entries = new ArrayList<>(0);

    public List<DeliveryZone> zones = new ArrayList<>(0);
    public DeliveryZoneSort zoneSort;

    public void addAddresses(List<CustomerAddress> addresses, boolean unshift) {
        for (CustomerAddress address : addresses) {
            DeliveryZone zone = DeliveryZone.getDeliveryZone(address, zones, zoneSort);
            // Without a zone, tell whether the address lies outside all zones or has no coordinates
            CharSequence details = (zone != null) ? Formatter.buildZoneDetails(null, zone, false, false)
                    : DeviceUtils.getString(address.latitude != null && address.longitude != null ? R.string.address_not_in_delivery_zone : R.string.coordinates_not_set);
            AddressZoneEntry entry = new AddressZoneEntry(address, details, zone);
            // With unshift, each address is inserted at index 0, so a batch [A, B] lands at the
            // front as B, A.
            if (unshift) {
                entries.add(0, entry);
            } else {
                entries.add(entry);
            }
        }
    }

    public void setZones(List<DeliveryZone> zones, Store store) {
        // A null store leaves the previous zoneSort in place.
        if (store != null) this.zoneSort = store.deliveryZoneSort;
        this.zones = (zones != null) ? zones : new ArrayList<>(0);
    }
}
