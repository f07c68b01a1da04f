/*
 * Carries selected order ids in a list that starts empty rather than null, so callers can add to
 * it directly.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.util.ArrayList;
import java.util.List;

public class ActiveOrdersRequest {

    public List<String> selectedOrders;

    public ActiveOrdersRequest() {
        selectedOrders = new ArrayList<>(0);
    }
}
