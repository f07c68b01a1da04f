/*
 * Request data for putting an order on delivery, with its address, time to deliver, note, zone and
 * optional payment details.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class AddToDeliveryRequest {

    // @formatter:off
    public String      orderId;
    public String      addressId;
    public DateTime    timeToDeliver;
    public BigDecimal  changeFrom;
    public String      deliveryZoneId;
    public String      note;
    public Integer     partySize;
    public PaymentType wantPayBy;
    // @formatter:on

    public AddToDeliveryRequest(String anOrderId, String anAddressId, DateTime aTimeToDeliver, String aNote,
                                String aDeliveryZoneId) {
        // The constructor leaves changeFrom, partySize and wantPayBy null; they stay null unless
        // assigned directly.
        orderId = anOrderId;
        addressId = anAddressId;
        timeToDeliver = aTimeToDeliver;
        note = aNote;
        deliveryZoneId = aDeliveryZoneId;
    }

}
