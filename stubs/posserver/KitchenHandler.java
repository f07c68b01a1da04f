// Stand-in for the POS back-end's KitchenService.svc (part of PosServer): the calls of the app's
// KitchenApi. The kitchen sees the active orders the OrderService holds, in KitchenOrder's form; an
// item's status change is kept on the order, posted as an event and, once every item is done,
// marks the order prepared. Set-up and employee calls are those of the TerminalService.
package posserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static posserver.PosServer.array;
import static posserver.PosServer.integer;
import static posserver.PosServer.obj;
import static posserver.PosServer.str;

/**
 * Store, terminal and current-employee calls go to a private TerminalHandler, with
 * KitchenTerminalId copied to or from TerminalId. Order calls read and change the Held entries in
 * pos.orders. Each status change sets held.updated and posts through pos.event, with 1 for an item
 * and 2 for an order. kitchenOrder derives ReadyStatus from item counts: all items done gives "3",
 * any item done or in progress gives "2", and otherwise "1", so an order with no items reads as
 * new.
 */
final class KitchenHandler extends PosServer.Service {
    /** ReadyStatus codes and the OrderStatus codes the kitchen sets. */
    static final String ITEM_NEW = "1", ITEM_IN_PROGRESS = "2", ITEM_DONE = "3", PREPARED = "6", ASSEMBLING = "14";

    private final TerminalHandler terminal;

    KitchenHandler(PosServer pos) {
        super(pos, "/KitchenService.svc/json/");
        terminal = new TerminalHandler(pos);
    }

    @Override
    JsonElement answer(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        JsonObject body = call.bodyObject();
        switch (call.name) {
            case "GetAllStores":
            case "GetCurrentEmployee":
                return terminal.answer(call);
            case "GetTerminalsByStoreId": {
                JsonElement list = terminal.answer(call);
                JsonArray kitchen = new JsonArray();
                for (JsonElement t : list.getAsJsonArray()) kitchen.add(kitchenTerminal(t.deepCopy()));
                return kitchen;
            }
            case "GetTerminal":
                call.query.put("terminalId", call.query.get("kitchenTerminalId"));
                return kitchenTerminal(terminal.answer(call).deepCopy());
            case "AddTerminalToStore":
                if (str(body, "TerminalId") == null && str(body, "KitchenTerminalId") != null) body.add("TerminalId", body.get("KitchenTerminalId"));
                return terminal.answer(call);
            case "GetActiveOrders": {
                call.employee();
                JsonArray list = new JsonArray();
                for (OrderHandler.Held held : pos.orders.values()) {
                    JsonArray selected = array(body, "SelectedOrders");
                    boolean open = !OrderHandler.CLOSED.equals(held.status()) && !OrderHandler.VOID.equals(held.status());
                    if (selected.size() > 0 ? selected.contains(held.order.get("OrderId")) : open) list.add(kitchenOrder(held));
                }
                return list;
            }
            case "GetOrder":
                call.employee();
                return kitchenOrder(held(call.orderId()));
            case "UpdateOrderItemStatus2": {
                OrderHandler.Held held = held(str(body, "OrderId") != null ? str(body, "OrderId") : call.orderId());
                JsonObject item = PosServer.find(held.items(), "OrderItemId", str(body, "OrderItemId"));
                if (item == null) throw new PosServer.Fail(PosServer.ORDER_NOT_FOUND, "Order item not found");
                item.add("OrderItemStatus", body.get("OrderItemStatus"));
                held.updated = System.currentTimeMillis();
                JsonArray names = new JsonArray();
                names.add(obj("Name", item.get("Name"), "LanguageCode", str(pos.data, "Language")));
                pos.event(1, call.employeeId(), obj("OrderItemId", item.get("OrderItemId"), "NewStatus", item.get("OrderItemStatus"),
                        "OrderId", held.order.get("OrderId"), "OrderNumber", held.order.get("Number"), "Names", names));
                boolean done = true;
                for (JsonElement i : held.items()) done &= ITEM_DONE.equals(str(i.getAsJsonObject(), "OrderItemStatus"));
                boolean assemble = body.has("OnCompletionSetOrderAssembling") && !body.get("OnCompletionSetOrderAssembling").isJsonNull()
                        && body.get("OnCompletionSetOrderAssembling").getAsBoolean();
                if (done) status(call, held, assemble ? ASSEMBLING : PREPARED);
                return new JsonObject();
            }
            case "SetOrderPrepared": {
                OrderHandler.Held held = held(str(body, "OrderId"));
                for (JsonElement i : held.items()) i.getAsJsonObject().addProperty("OrderItemStatus", ITEM_DONE);
                status(call, held, PREPARED);
                return new JsonObject();
            }
            case "SetOrderAssembling":
                status(call, held(str(body, "OrderId")), ASSEMBLING);
                return new JsonObject();
            case "GetActiveOrdersChangeDigest":
                call.employee();
                return OrderHandler.digest(pos, obj("LastDateUpdate", call.query.get("lastSyncDate")));
            case "GetMenuCategories": {
                call.employee();
                JsonArray list = new JsonArray();
                for (JsonElement menu : array(pos.data, "Menus")) {
                    for (JsonElement c : array(menu.getAsJsonObject(), "Categories")) {
                        list.add(obj("MenuCategoryId", c.getAsJsonObject().get("CategoryId"), "Name", c.getAsJsonObject().get("Name"),
                                "IsSelected", true));
                    }
                }
                return list;
            }
            default:
                return null;
        }
    }

    private static JsonElement kitchenTerminal(JsonElement terminal) {
        if (terminal.isJsonObject()) terminal.getAsJsonObject().add("KitchenTerminalId", terminal.getAsJsonObject().get("TerminalId"));
        return terminal;
    }

    private OrderHandler.Held held(String orderId) throws PosServer.Fail {
        OrderHandler.Held held = orderId == null ? null : pos.orders.get(orderId);
        if (held == null) throw new PosServer.Fail(PosServer.ORDER_NOT_FOUND, "Order " + orderId + " not found");
        return held;
    }

    private void status(PosServer.Call call, OrderHandler.Held held, String status) throws PosServer.Unauthorized {
        held.order.addProperty("Status", status);
        held.updated = System.currentTimeMillis();
        pos.event(2, call.employeeId(), obj("OrderId", held.order.get("OrderId"), "NewStatus", status,
                "OrderNumber", held.order.get("Number")));
    }

    /** The order as the kitchen screen reads it. */
    private JsonObject kitchenOrder(OrderHandler.Held held) {
        JsonObject order = held.order;
        JsonObject menu = PosServer.find(array(pos.data, "Menus"), "StoreId", str(order, "StoreId"));
        JsonArray items = new JsonArray();
        int ready = 0, inProgress = 0;
        for (JsonElement e : held.items()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject menuItem = PosServer.find(array(menu, "Items"), "MenuItemId", str(item, "MenuItemId"));
            JsonArray modifiers = new JsonArray();
            for (JsonElement m : array(item, "Modifiers")) {
                modifiers.add(obj("ModifierId", m.getAsJsonObject().get("ModifierId"), "Name", m.getAsJsonObject().get("Name"),
                        "Quantity", integer(m.getAsJsonObject(), "Quantity", 1)));
            }
            String status = str(item, "OrderItemStatus") == null ? ITEM_NEW : str(item, "OrderItemStatus");
            if (ITEM_DONE.equals(status)) ready++;
            if (ITEM_IN_PROGRESS.equals(status)) inProgress++;
            items.add(obj("OrderId", order.get("OrderId"), "OrderItemId", item.get("OrderItemId"), "MenuItemId", item.get("MenuItemId"),
                    "MenuCategoryId", menuItem == null ? null : menuItem.get("MenuCategoryId"), "Name", item.get("Name"),
                    "Quantity", integer(item, "Quantity", 1), "OrderItemStatus", status, "Note", item.get("Note"),
                    "Created", item.get("Created"), "Weight", item.get("Weight"), "Uom", menuItem == null ? null : menuItem.get("UOM"), "Modifiers", modifiers,
                    "IsVoid", false, "Seat", integer(item, "Seat", 1), "Course", integer(item, "Course", 1)));
        }
        String readyStatus = ready == items.size() && ready > 0 ? ITEM_DONE : ready + inProgress > 0 ? ITEM_IN_PROGRESS : ITEM_NEW;
        JsonObject customer = order.has("Customer") && order.get("Customer").isJsonObject() ? order.getAsJsonObject("Customer") : null;
        JsonObject table = order.has("Table") && order.get("Table").isJsonObject() ? order.getAsJsonObject("Table") : null;
        return obj("OrderId", order.get("OrderId"), "Number", order.get("Number"), "CustomerName", str(customer, "FirstName"),
                "TableNumber", str(table, "Number"), "OrderDateFrom", order.get("OrderDateFrom"), "Type", order.get("Type"),
                "Status", order.get("Status"), "WaiterName", str(order.getAsJsonObject("Employee"), "FirstName"),
                "Note", order.get("Notes"), "Created", order.get("Created"), "ReadyStatus", readyStatus, "OrderItems", items,
                "TotalItems", items.size(), "ReadyItems", ready, "InProgressItems", inProgress,
                "PartySize", integer(order, "PartySize", 0), "Modified", PosServer.date(held.updated),
                "IsClosed", OrderHandler.CLOSED.equals(held.status()), "IsVoid", OrderHandler.VOID.equals(held.status()));
    }
}
