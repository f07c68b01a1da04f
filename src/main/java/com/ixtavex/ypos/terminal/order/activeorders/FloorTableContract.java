package com.ixtavex.ypos.terminal.order.activeorders;

import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.order.views.FloorTableView;

import java.util.List;
import java.util.Map;

/**
 * Binds floor-plan table views to their orders; groupOrdersByTable returns one order list per String
 * key for the given floor.
 */
public interface FloorTableContract {

    void onTableClicked(FloorTableView view, FloorTable table, List<Order> orders);

    Map<String, List<Order>> groupOrdersByTable(String floorId);

    String getHighlightedTableId();
}
