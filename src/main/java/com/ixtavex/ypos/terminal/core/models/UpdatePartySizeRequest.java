/*
 * Request body setting the party size recorded for one order, identified by orderId.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UpdatePartySizeRequest {
    public String orderId;
    public int partySize;

    public UpdatePartySizeRequest(String orderId, int partySize) {
        this.orderId = orderId;
        this.partySize = partySize;
    }
}
