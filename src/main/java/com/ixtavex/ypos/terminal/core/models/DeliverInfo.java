package com.ixtavex.ypos.terminal.core.models;

import org.joda.time.DateTime;

/**
 * Plain data holder; every field is public and none is set or checked here.
 */
public class DeliverInfo {

    public Order            order;
    public Store            store;                                  // from store
    public DateTime         timeToDeliver;
    public CustomerAddress  customerAddress;      // order to address
    public String           comments;                               // comments to order
}
