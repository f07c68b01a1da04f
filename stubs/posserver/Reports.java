// Stand-in for the POS back-end's report calls of TerminalService.svc (part of PosServer): the sales
// reports of the app's TerminalApi (by menu items, by category, by hours, by employee, by order
// creator, driver costs, deleted items, deleted items by employee), computed from the orders that the
// OrderService holds, in the app's wire form. A report covers this terminal's orders of the shift
// that holds the cash drawer item named by the request's ReportId, else those of the last shift.
package posserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static posserver.PosServer.array;
import static posserver.PosServer.dec;
import static posserver.PosServer.find;
import static posserver.PosServer.integer;
import static posserver.PosServer.obj;
import static posserver.PosServer.str;

final class Reports {
    private Reports() {
    }

    /** The report call's value; null for a call that is no report. */
    static JsonElement answer(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        switch (call.name) {
            case "GetSalesByMenuItemsReport":
                return header(call, menuItems(call, orders(call)), "Created");
            case "GetSalesByCategoryWithModifiersReport":
                return header(call, dayStart(call, categories(call, orders(call))), "Date");
            case "GetSalesByHoursReport":
                return header(call, hours(orders(call)), "Date");
            case "GetSalesByEmployeeReport":
                return header(call, dayStart(call, byEmployee(orders(call), Reports::cashier)), "Date");
            case "GetSalesByOrderCreatorReport":
                return header(call, dayStart(call, byEmployee(orders(call), held -> held.order.getAsJsonObject("Employee"))), "Date");
            case "GetDriverCostsReport":
                return header(call, driverCosts(orders(call)), "Date");
            case "GetDeletedItemsReport": {
                JsonObject report = deleted(call, orders(call), null);
                return header(call, report, "Date");
            }
            case "GetDeletedItemsByEmployeeReport": {
                Map<String, JsonObject> employees = new LinkedHashMap<>();
                for (OrderHandler.Held held : orders(call)) {
                    for (JsonObject item : held.deleted) employees.put(str(item.getAsJsonObject("DeletedBy"), "UserId"), item.getAsJsonObject("DeletedBy"));
                }
                JsonArray list = new JsonArray();
                for (JsonObject employee : employees.values()) {
                    JsonObject info = deleted(call, orders(call), str(employee, "UserId"));
                    info.add("Employee", employee);
                    list.add(info);
                }
                return header(call, obj("Employees", list), "Date");
            }
            case "SendReport":
                call.terminal();
                if (str(call.bodyObject(), "Email") == null || !str(call.bodyObject(), "Email").contains("@"))
                    throw new PosServer.Fail(0, "Bad e-mail address");
                return new JsonObject();
            default:
                return null;
        }
    }

    /** The report's header: its id, date, user, store and terminal. */
    private static JsonObject header(PosServer.Call call, JsonObject report, String dateName) throws PosServer.Fail, PosServer.Unauthorized {
        JsonObject employee = call.employee();
        report.addProperty("ReportId", reportId(call));
        report.addProperty(dateName, PosServer.now());
        report.addProperty("UserName", str(employee, "FirstName") + " " + str(employee, "LastName"));
        report.addProperty("StoreName", str(call.store(), "Name"));
        report.addProperty("TerminalName", str(call.terminal(), "Name"));
        return report;
    }

    /** The report with the start of its business day: its shift's start. */
    private static JsonObject dayStart(PosServer.Call call, JsonObject report) throws PosServer.Fail, PosServer.Unauthorized {
        report.addProperty("BusinessDayStart", PosServer.date(window(call.pos, call.terminalId(), reportId(call))[0]));
        return report;
    }

    private static String reportId(PosServer.Call call) {
        String id = call.query.get("reportId");
        return id != null ? id : str(call.bodyObject(), "ReportId");
    }

    /** The start and end (millis) of the shift that holds the cash drawer item of that id; of the last shift when none. */
    static long[] window(PosServer pos, String terminalId, String itemId) {
        long start = 0, end = Long.MAX_VALUE;
        boolean found = itemId == null;
        for (JsonObject item : TerminalHandler.items(pos, terminalId)) {
            String act = str(item, "Activity");
            if (TerminalHandler.SHIFT_START.equals(act) && (!found || itemId == null)) start = PosServer.millis(item.get("Date"));
            found |= item.get("Id").getAsString().equals(itemId);
            if (TerminalHandler.SHIFT_END.equals(act) && found && itemId != null) return new long[] {start, PosServer.millis(item.get("Date"))};
        }
        return new long[] {start, end};
    }

    /** This terminal's orders of the report's shift. */
    private static List<OrderHandler.Held> orders(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        String terminalId = call.terminalId();
        long[] window = window(call.pos, terminalId, reportId(call));
        List<OrderHandler.Held> list = new ArrayList<>();
        for (OrderHandler.Held held : call.pos.orders.values()) {
            long at = PosServer.millis(held.order.get("Created"));
            if (terminalId.equals(str(held.order, "TerminalId")) && at >= window[0] && at <= window[1]) list.add(held);
        }
        return list;
    }

    private static boolean sold(OrderHandler.Held held) {
        return !OrderHandler.VOID.equals(held.status());
    }

    private static JsonObject menuItem(PosServer pos, OrderHandler.Held held, JsonObject item) {
        JsonObject menu = find(array(pos.data, "Menus"), "StoreId", str(held.order, "StoreId"));
        return find(array(menu, "Items"), "MenuItemId", str(item, "MenuItemId"));
    }

    private static JsonObject category(PosServer pos, OrderHandler.Held held, JsonObject item) {
        JsonObject menu = find(array(pos.data, "Menus"), "StoreId", str(held.order, "StoreId"));
        JsonObject category = find(array(menu, "Categories"), "CategoryId", str(menuItem(pos, held, item), "MenuCategoryId"));
        return category != null ? category : obj("CategoryId", null, "Name", null);
    }

    private static BigDecimal quantity(JsonObject item) {
        return BigDecimal.valueOf(Math.max(integer(item, "Quantity", 1), 1));
    }

    /** Quantities sold of each menu item at each price, by category. */
    private static JsonObject menuItems(PosServer.Call call, List<OrderHandler.Held> orders) {
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        Map<String, JsonObject> lines = new LinkedHashMap<>();
        for (OrderHandler.Held held : orders) {
            if (!sold(held)) continue;
            for (JsonElement e : held.items()) {
                JsonObject item = e.getAsJsonObject();
                JsonObject category = category(call.pos, held, item);
                JsonObject sales = categories.computeIfAbsent(str(category, "CategoryId"), id -> obj("CategoryId", id,
                        "Name", category.get("Name"), "MenuItemSales", new JsonArray()));
                BigDecimal price = PosServer.money(dec(item, "CalculatedPrice").divide(quantity(item), 2, RoundingMode.HALF_UP));
                JsonObject line = lines.computeIfAbsent(str(item, "MenuItemId") + "/" + price, key -> {
                    JsonObject fresh = obj("Name", item.get("Name"), "Price", price, "Quantity", 0);
                    sales.getAsJsonArray("MenuItemSales").add(fresh);
                    return fresh;
                });
                line.addProperty("Quantity", dec(line, "Quantity").add(quantity(item)));
            }
        }
        return obj("Sales", PosServer.GSON.toJsonTree(new ArrayList<>(categories.values())));
    }

    /** Total sales of each category. */
    private static JsonObject categories(PosServer.Call call, List<OrderHandler.Held> orders) {
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        for (OrderHandler.Held held : orders) {
            if (!sold(held)) continue;
            for (JsonElement e : held.items()) {
                JsonObject category = category(call.pos, held, e.getAsJsonObject());
                JsonObject line = categories.computeIfAbsent(str(category, "CategoryId"), id -> obj("CategoryId", id,
                        "CategoryName", category.get("Name"), "TotalSales", 0, "RootCategory", true, "Categories", new JsonArray()));
                line.addProperty("TotalSales", dec(line, "TotalSales").add(dec(e.getAsJsonObject(), "CalculatedPrice")));
            }
        }
        return obj("Sales", PosServer.GSON.toJsonTree(new ArrayList<>(categories.values())));
    }

    /** Orders and their amounts by the hour they were made in. */
    private static JsonObject hours(List<OrderHandler.Held> orders) {
        Map<Long, JsonObject> hours = new java.util.TreeMap<>();
        for (OrderHandler.Held held : orders) {
            if (!sold(held)) continue;
            long hour = PosServer.millis(held.order.get("Created")) / 3600_000L * 3600_000L;
            JsonObject line = hours.computeIfAbsent(hour, h -> obj("DateStart", PosServer.date(h),
                    "DateEnd", PosServer.date(h + 3600_000L), "Orders", 0, "Amount", 0));
            line.addProperty("Orders", integer(line, "Orders", 0) + 1);
            line.addProperty("Amount", dec(line, "Amount").add(dec(held.order, "Amount")));
        }
        return obj("Sales", PosServer.GSON.toJsonTree(new ArrayList<>(hours.values())));
    }

    /** The employee who took the order's first payment; null when it is unpaid. */
    private static JsonObject cashier(OrderHandler.Held held) {
        for (JsonElement t : held.order.getAsJsonArray("Transactions")) {
            if ("paid".equals(str(t.getAsJsonObject(), "TransactionType"))) return t.getAsJsonObject().getAsJsonObject("Employee");
        }
        return null;
    }

    /** Sales figures of each employee that the function names for an order. */
    private static JsonObject byEmployee(List<OrderHandler.Held> orders, Function<OrderHandler.Held, JsonObject> employeeOf) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (OrderHandler.Held held : orders) {
            JsonObject employee = employeeOf.apply(held);
            if (!sold(held) || employee == null) continue;
            JsonObject row = rows.computeIfAbsent(str(employee, "UserId"), id -> {
                JsonObject fresh = obj("EmployeeName", str(employee, "FirstName") + " " + str(employee, "LastName"));
                for (String name : new String[] {"OrdersQty", "GrossSales", "NetSales", "TotalSales", "Taxes", "Tips",
                        "ManualDiscounts", "AutoDiscounts", "Cash", "Card", "Custom", "Refund", "AverageOrder"}) fresh.addProperty(name, 0);
                return fresh;
            });
            BigDecimal net = BigDecimal.ZERO, taxes = BigDecimal.ZERO, discounts = BigDecimal.ZERO;
            for (JsonElement e : held.items()) {
                JsonObject item = e.getAsJsonObject();
                net = net.add(dec(item, "CalculatedPriceWithoutTax"));
                taxes = taxes.add(dec(item, "CalculatedPrice")).subtract(dec(item, "CalculatedPriceWithoutTax"));
                for (JsonElement d : array(item, "Discounts")) {
                    if (!d.getAsJsonObject().get("IsMarkup").getAsBoolean()) discounts = discounts.add(dec(d.getAsJsonObject(), "TotalAmount"));
                }
            }
            add(row, "OrdersQty", BigDecimal.ONE);
            add(row, "NetSales", net);
            add(row, "GrossSales", net.add(discounts));
            add(row, "ManualDiscounts", discounts);
            add(row, "Taxes", taxes);
            add(row, "Tips", dec(held.order, "TipAmount"));
            add(row, "TotalSales", dec(held.order, "Amount"));
            for (JsonElement t : held.order.getAsJsonArray("Transactions")) {
                JsonObject tender = t.getAsJsonObject().getAsJsonObject("Tenders");
                String code = str(tender, "PaymentCode");
                boolean refund = "refund".equals(str(t.getAsJsonObject(), "TransactionType"));
                add(row, refund ? "Refund" : "0".equals(code) ? "Cash" : "3".equals(code) || "4".equals(code) ? "Card" : "Custom",
                        dec(tender, "TransactionAmount"));
            }
            row.addProperty("AverageOrder", PosServer.money(dec(row, "TotalSales").divide(dec(row, "OrdersQty"), 2, RoundingMode.HALF_UP)));
        }
        return obj("Sales", PosServer.GSON.toJsonTree(new ArrayList<>(rows.values())));
    }

    private static void add(JsonObject row, String name, BigDecimal value) {
        row.addProperty(name, dec(row, name).add(value));
    }

    /** Delivered orders of each driver, by delivery zone. */
    private static JsonObject driverCosts(List<OrderHandler.Held> orders) {
        Map<String, JsonObject> drivers = new LinkedHashMap<>();
        for (OrderHandler.Held held : orders) {
            JsonElement driver = held.order.get("Driver");
            if (!sold(held) || driver == null || !driver.isJsonObject()) continue;
            JsonObject d = driver.getAsJsonObject();
            JsonObject row = drivers.computeIfAbsent(str(d, "UserId"), id -> obj("DriverName",
                    str(d, "FirstName") + " " + str(d, "LastName"), "TotalAmount", 0, "ZoneDetails", new JsonArray()));
            JsonElement zone = held.order.get("DeliveryZone");
            String zoneName = zone != null && zone.isJsonObject() ? str(zone.getAsJsonObject(), "Name") : null;
            JsonObject line = null;
            for (JsonElement z : row.getAsJsonArray("ZoneDetails")) {
                if (java.util.Objects.equals(zoneName, str(z.getAsJsonObject(), "ZoneName"))) line = z.getAsJsonObject();
            }
            if (line == null) {
                line = obj("ZoneName", zoneName, "Orders", 0, "AmountOfOrders", 0, "TotalAmount", 0);
                row.getAsJsonArray("ZoneDetails").add(line);
            }
            line.addProperty("Orders", integer(line, "Orders", 0) + 1);
            add(line, "AmountOfOrders", dec(held.order, "Amount"));
            add(line, "TotalAmount", dec(held.order, "Amount"));
            add(row, "TotalAmount", dec(held.order, "Amount"));
        }
        return obj("DriverCosts", PosServer.GSON.toJsonTree(new ArrayList<>(drivers.values())));
    }

    /** The items removed from orders (of one employee, or all when null), not printed and printed to the kitchen, by category. */
    private static JsonObject deleted(PosServer.Call call, List<OrderHandler.Held> orders, String employeeId) {
        JsonObject[] sections = {obj("TotalAmount", 0, "Categories", new JsonArray()), obj("TotalAmount", 0, "Categories", new JsonArray())};
        BigDecimal total = BigDecimal.ZERO;
        for (OrderHandler.Held held : orders) {
            for (JsonObject item : held.deleted) {
                if (employeeId != null && !employeeId.equals(str(item.getAsJsonObject("DeletedBy"), "UserId"))) continue;
                JsonObject section = sections[item.has("SentToKitchenPrinter") && item.get("SentToKitchenPrinter").getAsBoolean() ? 1 : 0];
                JsonObject category = category(call.pos, held, item);
                JsonObject line = find(section.getAsJsonArray("Categories"), "Name", str(category, "Name"));
                if (line == null) {
                    line = obj("Name", category.get("Name"), "TotalAmount", 0, "Items", new JsonArray());
                    section.getAsJsonArray("Categories").add(line);
                }
                BigDecimal amount = dec(item, "CalculatedPrice");
                line.getAsJsonArray("Items").add(obj("Name", item.get("Name"), "Quantity", quantity(item),
                        "Price", PosServer.money(amount.divide(quantity(item), 2, RoundingMode.HALF_UP)), "Amount", amount));
                add(line, "TotalAmount", amount);
                add(section, "TotalAmount", amount);
                total = total.add(amount);
            }
        }
        return obj("NotPrintedItemCategories", sections[0], "PrintedItemCategories", sections[1], "Total", total);
    }
}
