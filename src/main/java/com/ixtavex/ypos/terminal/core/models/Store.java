/*
 * Models a store as deserialized by Gson, with identity, contact, delivery, rating, currency and
 * legal entity fields. getNameSafe substitutes a fixed label for an empty name. The constructors
 * build a bare store from a name and id, or from an Order.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.address.CurrencyType;
import com.ixtavex.ypos.terminal.store.model.StoreInfo;

import java.util.List;

public class Store {

    public String name;

    public boolean partySizeEnabled;
    public Integer timeZone;

    public String email;

    /**
     * Gson accepts "Id", "StoreId" or "id" for this field, so the different payload shapes all
     * fill the same value.
     */
    @SerializedName(value = "Id", alternate = {"StoreId", "id"})
    public String id;

    public String logo;

    public Integer imageCount;

    public Boolean isDeliveryEnabled;

    public Boolean isDeliveryRoundTheClock;

    public String description;

    public StoreInfo.StoreType type;

    public boolean deliveryMoneyChangeEnabled;

    public String url;

    public Float distance;

    /**
     * Read from the "AddressDto" JSON key.
     */
    @SerializedName("AddressDto")
    public StoreAddress address;

    public DeliveryZoneSort deliveryZoneSort;

    public String phone;

    public Image image;

    public List<Image> relatedImages;

    public CurrencyType currency;

    public String legalEntityName;
    public String legalEntityTaxNumber;

    public static final String NAMELESS_STORE = "Nameless Store";

    public String getNameSafe() {
        return TextUtils.isEmpty(name) ? NAMELESS_STORE : name;
    }

    public List<Object> openHours;

    public List<DeliveryZone2Store> deliveryZones;

    public Float rating;

    public Float minAverageReceipt;

    public Float maxAverageReceipt;

    public String receiptEndingPhrase;

    public Integer tenantPoints;

    public Store() {
    }

    public Store(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Copies only the order's store name and id, and leaves every other field null or false.
     */
    public Store(Order order) {
        this.name = order.storeName;
        this.id = order.storeId;
    }
}
