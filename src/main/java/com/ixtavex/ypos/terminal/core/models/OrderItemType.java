/*
 * Package-private kind of order line; each constant maps to a numeric JSON code from 1 to 5, and
 * OrderItem.isGiftPromo checks for PromoItem.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"InterfaceNeverImplemented", "EnumeratedConstantNamingConvention"})
enum OrderItemType {
    @SerializedName("1")
    MenuItem,
    @SerializedName("2")
    GiftCard,
    @SerializedName("3")
    GiftCardRefill,
    @SerializedName("4")
    Delivery,
    @SerializedName("5")
    PromoItem,
}
