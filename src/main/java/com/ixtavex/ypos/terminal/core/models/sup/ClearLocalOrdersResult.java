/*
 * Tallies cached orders by status and collects their numbers, then renders both as a text summary.
 * Call handle once per order before getMessage.
 */
package com.ixtavex.ypos.terminal.core.models.sup;

import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClearLocalOrdersResult {
    public Map<OrderStatus, Integer> statusToCount = new HashMap<>();
    private List<Integer> orderNumbers = new ArrayList<>();

    public void handle(CachedOrder order) {
        // A missing status is counted as DRAFT, and a missing number is recorded as -1.
        OrderStatus status = CollectionUtils.firstNonNull(order.order.status, OrderStatus.DRAFT);
        Integer value = CollectionUtils.firstNonNull(statusToCount.get(status), 0);
        statusToCount.put(status, value + 1);
        orderNumbers.add(CollectionUtils.firstNonNull(order.order.number, -1));
    }

    /**
     * Example: two DRAFT orders numbered 5 and 7 give DRAFT - 2, a newline, then 5, 7, with a
     * trailing comma and space. Status lines follow HashMap order, and with no orders the text is
     * a single newline.
     */
    public String getMessage() {
        String resultMessage = "";
        for (Map.Entry<OrderStatus, Integer> entry : statusToCount.entrySet()) {
            if (!resultMessage.isEmpty()) {
                resultMessage += "\n";
            }
            resultMessage += entry.getKey() + " - " + entry.getValue();
        }

        resultMessage += "\n";
        for (Integer num : orderNumbers) {
            resultMessage += num + ", ";
        }

        return resultMessage;
    }
}
