/*
 * Holds the printout items for a print job with a line width, plus an authentication key and
 * register id that are set afterwards. The one-argument constructor uses a width of 24. The item
 * list is stored as passed, so addItem changes the caller's list and throws
 * UnsupportedOperationException if that list cannot be modified.
 */
package com.welrador.dejapay.models;

import java.util.List;

public class DejavooPrintoutRequest {
    private String authenticationKey;
    private String registerId;
    private final int width;
    private final List<IDejavooPrintoutItem> items;

    public DejavooPrintoutRequest(int width, List<IDejavooPrintoutItem> items) {
        this.width = width;
        this.items = items;
    }

    public DejavooPrintoutRequest(List<IDejavooPrintoutItem> items) {
        this(24, items);
    }

    public List<IDejavooPrintoutItem> getItems() {
        return this.items;
    }

    public void addItem(IDejavooPrintoutItem item) {
        this.items.add(item);
    }

    public int getWidth() {
        return this.width;
    }

    public String getAuthenticationKey() {
        return this.authenticationKey;
    }

    public void setAuthenticationKey(String authenticationKey) { this.authenticationKey = authenticationKey; }

    public String getRegisterId() {
        return this.registerId;
    }

    public void setRegisterId(String registerId) { this.registerId = registerId; }
}
