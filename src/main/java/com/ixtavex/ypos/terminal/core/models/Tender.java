/*
 * Describes a payment tender by id, name and optional description. GIFT_CARD_HOLDER is a shared
 * gift card instance whose name is resolved from a string resource.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

public class Tender {
    /**
     * The gift card name is looked up once, when the class initializes, and is not refreshed
     * afterwards.
     */
    public static final Tender GIFT_CARD_HOLDER = new Tender("giftCard", DeviceUtils.getString(R.string.gift_card));

    public String tenderId;
    public String name;
    public String description;

    public Tender(String tenderId, String name) {
        this.tenderId = tenderId;
        this.name = name;
    }

    /**
     * Takes only the tender name, so tenderId and description stay null.
     */
    public Tender(RestaurantOrderReceipt.ReceiptTender receiptTender) {
        name = receiptTender.tenderName;
    }

    public Tender(String tenderId, String name, String description) {
        this.tenderId = tenderId;
        this.name = name;
        this.description = description;
    }

    /**
     * Empty or null names come back as "Nameless".
     */
    public String getNameSafe() {
        return CollectionUtils.isEmptyText(name) ? "Nameless" : name;
    }
}
