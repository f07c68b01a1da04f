/*
 * Request body carrying a note for one order; its fields are package-private and have no
 * accessors.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UpdateOrderNoteRequest {
    String note;
    String orderId;

    public UpdateOrderNoteRequest(String note, String orderId) {
        this.note = note;
        this.orderId = orderId;
    }
}
