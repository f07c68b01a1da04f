/*
 * Request data for a take-out order: the order id, a note and the time to deliver, all set by the
 * constructor.
 */
package com.ixtavex.ypos.terminal.core.models;

import org.joda.time.DateTime;

public class AddToTakeOutRequest {

    // @formatter:off
    public String     orderId;
    public String     note;
    public DateTime   timeToDeliver;
    // @formatter:on

    public AddToTakeOutRequest(String anOrderId, String aNote, DateTime aTimeToDeliver) {
        orderId = anOrderId;
        note = aNote;
        timeToDeliver = aTimeToDeliver;
    }
}
