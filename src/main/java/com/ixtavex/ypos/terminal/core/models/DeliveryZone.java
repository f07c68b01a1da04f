/*
 * Models a delivery area made of polygons, with its price and order minimums, and finds the zone
 * that contains a point. The address overload turns stored coordinates into a LatLng and hands off
 * to the point overload. That overload tests every polygon of every zone and, when several match,
 * orders the matches by the chosen sort field and returns the first one.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeliveryZone {

    public String       deliveryZoneId;
    public String       name;
    public List<Polygon> polygons;
    public BigDecimal   deliveryPrice;
    public BigDecimal   minimumSumForDelivery;
    public BigDecimal   minimumSumForFreeDelivery;
    public int          color;

    /**
     * Returns null when no polygon of any zone contains the point.
     */
    public static DeliveryZone getDeliveryZone(LatLng latLng, List<DeliveryZone> deliveryZones, final DeliveryZoneSort deliveryZoneSort) {
        // A missing sort is logged as a failure but does not stop the search; price ascending is
        // used instead.
        if (deliveryZoneSort == null) {
            AppLogger.logException( new PosFailThrowable("deliveryZoneSort") );
        }

        final DeliveryZoneSort sort  = deliveryZoneSort == null ? DeliveryZoneSort.SortByDeliveryPriceAsc : deliveryZoneSort;

        List<DeliveryZone> deliveryZonesList = new ArrayList<>();
        for (DeliveryZone deliveryZone : deliveryZones) {
            for (Polygon p : deliveryZone.polygons) {
                List<LatLng> latLngPolygon = new ArrayList<>();
                for (StoreCoordinate coordinate : p.coordinates)
                    latLngPolygon.add(new LatLng(coordinate.latitude, coordinate.longitude));
                // Edges are treated as geodesic. A zone is added once for each of its polygons
                // that contains the point, so one zone may appear several times, which does not
                // change which zone comes first.
                boolean locationInZone = PolyUtil.containsLocation(latLng, latLngPolygon, true);
                if (locationInZone)
                    deliveryZonesList.add(deliveryZone);
            }
        }

        // The Desc variants negate the ascending comparison, and the default branch, reached only
        // by SortByDeliveryPriceDesc, sorts by price descending. Example: zones priced 5 and 3
        // under price ascending give the zone priced 3.
        if (deliveryZonesList.size() > 1) {
            Collections.sort( deliveryZonesList, (lhs, rhs) -> {
                switch (sort) {
                    case SortByMinimumSumForDeliveryAsc:
                        return lhs.minimumSumForDelivery.compareTo( rhs.minimumSumForDelivery );
                    case SortByMinimumSumForDeliveryDesc:
                        return -lhs.minimumSumForDelivery.compareTo( rhs.minimumSumForDelivery );
                    case SortByMinimumSumForFreeDeliveryAsc:
                        return lhs.minimumSumForFreeDelivery.compareTo( rhs.minimumSumForFreeDelivery );
                    case SortByMinimumSumForFreeDeliveryDesc:
                        return -lhs.minimumSumForFreeDelivery.compareTo( rhs.minimumSumForFreeDelivery );
                    case SortByDeliveryPriceAsc:
                        return lhs.deliveryPrice.compareTo( rhs.deliveryPrice );
                    default:
                        return -lhs.deliveryPrice.compareTo( rhs.deliveryPrice );
                }
            } );
        }

        return deliveryZonesList.isEmpty() ? null : deliveryZonesList.get( 0 );
    }

    public static DeliveryZone getDeliveryZone(CustomerAddress customerAddress, List<DeliveryZone> deliveryZones, final DeliveryZoneSort deliveryZoneSort) {
        // An address without both coordinates cannot be placed in a zone, so null is returned
        // without searching.
        if (customerAddress == null || customerAddress.latitude == null || customerAddress.longitude == null) {
            return null;
        }
        final LatLng latLng = new LatLng( customerAddress.latitude, customerAddress.longitude );

        return getDeliveryZone( latLng, deliveryZones, deliveryZoneSort );
    }
}
