/*
 * Gson model of a store's name, address and type. The type arrives as a string code from "0" to
 * "8" and maps to a StoreType constant. Each constant bundles the Android resource ids used to
 * show that type: a name string, a map marker drawable, an icon drawable and a label background
 * color.
 */
package com.ixtavex.ypos.terminal.store.model;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.models.StoreAddress;

/**
 * Contains information about a store: its address, name and type (one of the {@link StoreType}).
 */
public class StoreInfo {

    @SerializedName("name") public String name;
    @SerializedName("address") public StoreAddress address;
    @SerializedName("type") public StoreType type;

    public enum StoreType {
        /**
         * The SerializedName values tie the JSON codes to these constants, and a code outside 0 to
         * 8 matches no constant.
         */
        @SerializedName("0") RETAIL(R.string.store_type_retail, R.drawable.map_retail, R.drawable.ic_type_retail, R.color.retail_label_bg),
        @SerializedName("1") RESTAURANT(R.string.store_type_restaurant, R.drawable.map_restaurant, R.drawable.ic_type_restaurant, R.color.restaurant_label_bg),
        @SerializedName("2") COFFEE_SHOP(R.string.store_type_coffe_shop, R.drawable.map_coffeshop, R.drawable.ic_type_coffee_shop, R.color.coffee_label_bg),
        @SerializedName("3") BAR(R.string.store_type_bar, R.drawable.map_bar, R.drawable.ic_type_bar, R.color.bar_label_bg),
        @SerializedName("4") ICE_CREAM_PARLOR(R.string.store_type_ice_cream, R.drawable.map_ice_cream_parlor, R.drawable.ic_type_ice_cream_parlor, R.color.icecream_label_bg),
        @SerializedName("5") FAST_CASUAL(R.string.store_type_fast_casual, R.drawable.map_fast_casual, R.drawable.ic_type_fast_casual, R.color.fast_label_bg),
        @SerializedName("6") BAKERY(R.string.store_type_bakery, R.drawable.map_bakery, R.drawable.ic_type_bakery, R.color.bakery_label_bg),
        @SerializedName("7") CONVENIENT_STORE(R.string.store_type_convenient_store, R.drawable.map_convenient_store, R.drawable.ic_type_convenient_store, R.color.convenient_label_bg),
        @SerializedName("8") CAFE(R.string.store_type_cafe, R.drawable.map_cafe, R.drawable.ic_type_cafe, R.color.cafe_label_bg);

        private final int markerDrawableId;
        private final int storeIconId;
        private final int labelBackgroundColor;
        private int nameRes;

        /**
         * Arguments come in the order name, marker, icon, color, which differs from the field
         * declaration order.
         */
        StoreType(int nameRes, int markerDrawableId, int storeIconId, int labelBackgroundColor) {
            this.nameRes = nameRes;
            this.markerDrawableId = markerDrawableId;
            this.storeIconId = storeIconId;
            this.labelBackgroundColor = labelBackgroundColor;
        }

        /**
         * Drawable used as the store's type icon, apart from the map marker.
         */
        public int getStoreIconId() {
            return storeIconId;
        }

        public int getLabelBackgroundColor() {
            // A color resource id, not a resolved color value, so callers still have to resolve
            // it.
            return labelBackgroundColor;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getMarkerResource() {
            // Drawable id used for this type's marker on the map.
            return markerDrawableId;
        }
    }
}
