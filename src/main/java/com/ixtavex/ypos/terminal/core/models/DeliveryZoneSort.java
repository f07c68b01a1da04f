/*
 * Sort orders for choosing among overlapping delivery zones, read from JSON as "1" to "6";
 * DeliveryZone.getDeliveryZone applies them and uses price ascending when none is given.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum DeliveryZoneSort {
    @SerializedName(value = "1") SortByMinimumSumForDeliveryAsc,
    @SerializedName(value = "2") SortByMinimumSumForDeliveryDesc,
    @SerializedName(value = "3") SortByMinimumSumForFreeDeliveryAsc,
    @SerializedName(value = "4") SortByMinimumSumForFreeDeliveryDesc,
    @SerializedName(value = "5") SortByDeliveryPriceAsc,
    @SerializedName(value = "6") SortByDeliveryPriceDesc,
    ;
}
