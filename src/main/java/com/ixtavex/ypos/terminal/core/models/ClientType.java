package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.R;

/**
 * Where an order was created (Order.createdFrom), shown on the active-orders list. The constant
 * names are a guess at the server's values: an unknown value reads as null and shows nothing.
 */
public enum ClientType {
    Terminal(R.string.terminal),
    Mobile(R.string.mobile),
    Kiosk(R.string.kiosk_or_selfservice),
    Web(R.string.client_type_web);

    private final int nameResId;

    ClientType(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
