// Stand-in for the POS back-end's TerminalService.svc (part of PosServer): the calls of the app's
// TerminalApi. Stores, employees, menus, discounts, floor plans and customers come from the data
// file; terminals registered, shifts, cash drawer acts, clock operations and customers added are
// kept; the order lists come from the orders the OrderService holds.
package posserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static posserver.PosServer.array;
import static posserver.PosServer.dec;
import static posserver.PosServer.find;
import static posserver.PosServer.integer;
import static posserver.PosServer.json;
import static posserver.PosServer.now;
import static posserver.PosServer.obj;
import static posserver.PosServer.str;

final class TerminalHandler extends PosServer.Service {
    /** CashDrawerItem.CashDrawerAct codes. */
    static final String CASHIER_IN = "0", TRANSACTION = "1", BANK_WITHDRAW = "2", CASH_IN = "3", CASH_OUT = "4",
            TIPS = "5", REFUND = "6", CHECK = "7", CASHIER_OUT = "8", SHIFT_START = "9", SHIFT_END = "10", Z_REPORT = "12";

    TerminalHandler(PosServer pos) {
        super(pos, "/TerminalService.svc/json/");
    }

    @Override
    JsonElement answer(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        JsonObject body = call.bodyObject();
        JsonObject data = pos.data;
        switch (call.name) {
            // terminal set-up
            case "GetAllStores":
                call.employee();
                return data.get("Stores");
            case "GetStoreByStoreId":
                call.employee();
                return json(pos.store(call.query.get("storeId")));
            case "GetCurrentStore": {
                // before the set-up registers a terminal there is no current store yet
                call.employee();
                JsonObject terminal = find(pos.terminals, "TerminalId", pos.terminalTokens.get(call.header("Token")));
                return terminal == null ? json(null) : json(pos.store(str(terminal, "StoreId")));
            }
            case "GetTerminalsByStoreId": {
                call.employee();
                JsonArray list = new JsonArray();
                for (JsonElement t : pos.terminals) {
                    if (call.query.get("storeId").equals(str(t.getAsJsonObject(), "StoreId"))) list.add(t);
                }
                return list;
            }
            case "GetTerminal":
                call.employee();
                return json(find(pos.terminals, "TerminalId", call.query.get("terminalId")));
            case "AddTerminalToStore":
                return addTerminal(call, body);
            // employees and clock
            case "GetCurrentEmployee":
                return PosServer.publicEmployee(call.employee());
            case "GetAllEmployees": {
                call.employee();
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("Employees")) list.add(PosServer.publicEmployee(e.getAsJsonObject()));
                return list;
            }
            case "GetCurrentUserClockState":
                return clockState(call.employeeId());
            case "ClockOperation":
                return clockOperation(call);
            // shift and cash drawer
            case "getLastCashierShift": {
                List<JsonObject> list = pos.shifts.get(call.terminalId());
                // a terminal that never had a shift has an ended one with no times or employees
                return list == null || list.isEmpty() ? obj("Ended", true, "StartTime", null, "EndTime", null,
                        "EmployeeStartedShift", null, "EmployeeEndedShift", null) : list.get(list.size() - 1);
            }
            case "StartShift":
                return startShift(call);
            case "EndShift": {
                JsonObject shift = call.openShift();
                // the shift's Z report: the report of its cash drawer items and orders (GetReportById)
                addCashDrawerItem(call, Z_REPORT, BigDecimal.ZERO, null);
                addCashDrawerItem(call, SHIFT_END, call.body.getAsBigDecimal(), null);
                shift.addProperty("Ended", true);
                shift.addProperty("EndTime", now());
                shift.add("EmployeeEndedShift", PosServer.publicEmployee(call.employee()));
                return new JsonObject();
            }
            case "GetCashDrawerInfoTotal":
                return cashDrawerInfo(call, Reports.window(pos, call.terminalId(), null));
            case "GetXReport":
                call.openShift();
                return xReport(call, null);
            case "GetReportById":
                return xReport(call, call.query.get("cashDrawerItemId"));
            case "GetCurrentCashierLastActivity": {
                List<JsonObject> items = items(call.terminalId());
                return items.isEmpty() ? json(null) : items.get(items.size() - 1);
            }
            case "CashDrawerMakeLoan":
                call.openShift();
                return addCashDrawerItem(call, CASH_IN, dec(body, "Amount"), str(body, "ReasonId"));
            case "CashDrawerMakePickUp":
                call.openShift();
                return addCashDrawerItem(call, CASH_OUT, dec(body, "Amount"), str(body, "ReasonId"));
            case "AddCashDrawerCheckItem":
                if (CASHIER_IN.equals(str(body, "Activity"))) reopenExpiredShift(call);
                call.openShift();
                // the app sends its check, cashier in and out, tips and bank withdrawal items here
                return addCashDrawerItem(call, str(body, "Activity") != null ? str(body, "Activity") : CHECK, dec(body, "Amount"), str(body, "ReasonId"));
            case "GetPagedCashDrawerItems":
                return pagedCashDrawerItems(call, body);
            // menu, discounts, floor plans
            case "GetMenus":
                call.employee();
                return menus(call.body.isJsonArray() ? call.body.getAsJsonArray() : new JsonArray());
            case "GetMenuUpdated":
                call.employee();
                return json(PosServer.date(0));
            case "GetAllDiscountsAndMarkups":
                call.employee();
                return array(data, "Discounts");
            case "SetStopMenuItem": {
                call.employee();
                for (JsonElement menu : array(data, "Menus")) {
                    JsonObject item = find(array(menu.getAsJsonObject(), "Items"), "MenuItemId", call.query.get("itemId"));
                    if (item != null) item.addProperty("IsStopped", Boolean.parseBoolean(call.query.get("isStop")));
                }
                return new JsonObject();
            }
            case "GetFloorPlans": {
                call.employee();
                JsonArray list = new JsonArray();
                for (JsonElement plan : array(data, "FloorPlans")) {
                    if (call.query.get("storeId").equals(str(plan.getAsJsonObject(), "StoreId"))) list.add(plan);
                }
                return list;
            }
            // orders and events
            case "GetPagedActiveOrders":
                call.employee();
                return OrderHandler.list(pos, body, true);
            case "GetPagedClosedOrders":
                call.employee();
                return OrderHandler.list(pos, body, false);
            case "GetActiveOrdersChangesDigest":
                call.employee();
                return OrderHandler.digest(pos, body);
            case "GetEvents": {
                call.employee();
                int from = Math.min(str(body, "Token") == null ? pos.events.size() : Integer.parseInt(str(body, "Token")), pos.events.size());
                JsonArray list = new JsonArray();
                for (JsonObject event : pos.events.subList(from, pos.events.size())) list.add(event);
                return obj("Events", list, "NextToken", String.valueOf(pos.events.size()));
            }
            // customers
            case "GetFilteredCustomers":
                return customers(call, body);
            case "GetCustomerByCardNo":
                call.employee();
                return json(find(array(data, "Customers"), "CardNo", call.query.get("cardNo")));
            case "BeginJumioIdentityVerificationProcess": {
                // the ID scan's reference for a customer's card: the scanned ID verifies him
                call.employee();
                JsonObject customer = find(array(data, "Customers"), "CardNo", str(body, "CardNo"));
                if (customer == null) throw new PosServer.Fail(72, "No customer with card " + str(body, "CardNo"));
                if (str(body, "VerificationId") == null || str(body, "VerificationId").isEmpty())
                    throw new PosServer.Fail(51, "No scan reference");
                customer.addProperty("IdentityVerificationStatus", "3");
                return new JsonObject();
            }
            case "AddCustomer":
            case "UpdateCustomer": {
                call.employee();
                JsonArray customers = array(data, "Customers");
                JsonObject old = find(customers, "CustomerId", str(body, "CustomerId"));
                if (old != null) customers.remove(old);
                if (str(body, "CustomerId") == null) body.addProperty("CustomerId", PosServer.newId());
                customers.add(body);
                data.add("Customers", customers);
                return new JsonObject();
            }
            case "GetCustomerAddresses": {
                call.employee();
                JsonArray list = new JsonArray();
                for (JsonElement a : array(data, "CustomerAddresses")) {
                    if (call.query.get("customerId").equals(str(a.getAsJsonObject(), "CustomerId"))) list.add(a);
                }
                return list;
            }
            case "AddCustomerAddress": {
                call.employee();
                JsonArray addresses = array(data, "CustomerAddresses");
                if (str(body, "AddressId") == null) body.addProperty("AddressId", PosServer.newId());
                addresses.add(body);
                data.add("CustomerAddresses", addresses);
                return new JsonObject();
            }
            case "RemoveCustomerAddress":
                call.employee();
                array(data, "CustomerAddresses").remove(find(array(data, "CustomerAddresses"), "AddressId", call.query.get("customerAddressId")));
                return new JsonObject();
            case "SavePaymentsenseData": {
                // the Paymentsense terminal's end-of-day reports, kept beside the data file's
                call.employee();
                if (array(body, "PaymentsenseReports").size() == 0) throw new PosServer.Fail(51, "No reports");
                JsonArray reports = array(data, "PaymentsenseReports");
                reports.addAll(array(body, "PaymentsenseReports"));
                data.add("PaymentsenseReports", reports);
                return new JsonObject();
            }
            case "CheckGiftCardBalance": {
                call.employee();
                JsonObject card = find(array(data, "GiftCards"), "CardNumber", call.query.get("cardNumber"));
                if (card == null) throw new PosServer.Fail(51, "Gift card is not found");
                return card.get("Balance");
            }
            // alcohol: a bottle's EGAIS code, known from the data file, is opened once, in the terminal's open shift
            case "CheckEgaisIdCode": {
                call.employee();
                JsonObject bottle = find(array(data, "EgaisCodes"), "Code", str(body, "Code"));
                if (bottle == null) throw new PosServer.Fail(51, "Unknown bottle code " + str(body, "Code"));
                if (bottle.has("OpenedInShift")) throw new PosServer.Fail(51, "The bottle is already open");
                return obj("CodeId", bottle.get("CodeId"));
            }
            case "SetEgaisIdCodeShiftId": {
                JsonObject shift = call.openShift();
                JsonObject bottle = find(array(data, "EgaisCodes"), "CodeId", str(body, "CodeId"));
                if (bottle == null || bottle.has("OpenedInShift")) throw new PosServer.Fail(51, "No closed bottle " + str(body, "CodeId"));
                bottle.add("OpenedInShift", shift.get("StartTime"));
                return obj("CodeId", bottle.get("CodeId"));
            }
            // look-ups the data file holds, empty when it holds none
            case "GetChangeReasons":
            case "GetSystemSettings":
            case "GetAllLanguages":
            case "GetCustomersGroups":
            case "GetActualPromoCampaigns":
            case "GetAllGiftCardTypes":
            case "GetDriversDetails":
            case "GetAllDeliveryZones":
                call.employee();
                return array(data, call.name.substring(3));
            case "GetLocalStoreDateTime":
                return obj("UtcOffsetSec", integer(call.store(), "TimeZone", 0) * 3600);
            default:
                return Reports.answer(call);
        }
    }

    private JsonElement addTerminal(PosServer.Call call, JsonObject terminal) throws PosServer.Unauthorized {
        call.employee();
        JsonObject old = find(pos.terminals, "TerminalId", str(terminal, "TerminalId"));
        if (old != null) pos.terminals.remove(old);
        if (str(terminal, "TerminalId") == null) terminal.addProperty("TerminalId", PosServer.newId());
        long number = 0;
        for (JsonElement t : pos.terminals) number = Math.max(number, t.getAsJsonObject().get("TerminalNumber").getAsLong());
        terminal.addProperty("TerminalNumber", old != null ? old.get("TerminalNumber").getAsLong() : number + 1);
        pos.terminals.add(terminal);
        // a terminal has one token at a time: a new registration replaces the old one
        pos.terminalTokens.values().remove(str(terminal, "TerminalId"));
        String token = PosServer.newId();
        pos.terminalTokens.put(token, str(terminal, "TerminalId"));
        return json(token);
    }

    private JsonObject clockState(String employeeId) {
        return pos.clock.computeIfAbsent(employeeId, id -> obj("IsClockIn", false, "IsBreakStart", false));
    }

    /** UserActivityType 3 clock in, 4 clock out, 5 break start, 6 break end; others change nothing. */
    private JsonElement clockOperation(PosServer.Call call) throws PosServer.Unauthorized {
        JsonObject state = clockState(call.employeeId());
        JsonElement activity = call.body.isJsonObject() ? call.bodyObject().get("ActivityType") : call.body;
        switch (activity == null || activity.isJsonNull() ? 0 : activity.getAsInt()) {
            case 3:
                state.addProperty("IsClockIn", true);
                break;
            case 4:
                state.addProperty("IsClockIn", false);
                state.addProperty("IsBreakStart", false);
                break;
            case 5:
                state.addProperty("IsBreakStart", state.get("IsClockIn").getAsBoolean());
                break;
            case 6:
                state.addProperty("IsBreakStart", false);
                break;
            default:
                break;
        }
        return new JsonObject();
    }

    private JsonElement startShift(PosServer.Call call) throws PosServer.Unauthorized, PosServer.Fail {
        List<JsonObject> list = pos.shifts.computeIfAbsent(call.terminalId(), id -> new ArrayList<>());
        if (!list.isEmpty() && !list.get(list.size() - 1).get("Ended").getAsBoolean()) return new JsonObject();
        list.add(obj("Ended", false, "StartTime", now(), "EndTime", null,
                "EmployeeStartedShift", PosServer.publicEmployee(call.employee()), "EmployeeEndedShift", null));
        addCashDrawerItem(call, SHIFT_START, call.body.getAsBigDecimal(), null);
        return new JsonObject();
    }

    /** A cashier in on an expired shift reopens it: the expired shift ends and a new one starts now. */
    private void reopenExpiredShift(PosServer.Call call) throws PosServer.Unauthorized, PosServer.Fail {
        try {
            call.openShift();
        } catch (PosServer.Fail fail) {
            if (fail.code != PosServer.REOPEN_SHIFT_REQUIRED) return;
            List<JsonObject> list = pos.shifts.get(call.terminalId());
            JsonObject expired = list.get(list.size() - 1);
            expired.addProperty("Ended", true);
            expired.addProperty("EndTime", now());
            expired.add("EmployeeEndedShift", PosServer.publicEmployee(call.employee()));
            list.add(obj("Ended", false, "StartTime", now(), "EndTime", null,
                    "EmployeeStartedShift", PosServer.publicEmployee(call.employee()), "EmployeeEndedShift", null));
        }
    }

    private List<JsonObject> items(String terminalId) {
        return items(pos, terminalId);
    }

    static List<JsonObject> items(PosServer pos, String terminalId) {
        return pos.cashDrawer.computeIfAbsent(terminalId, id -> new ArrayList<>());
    }

    static JsonObject addCashDrawerItem(PosServer.Call call, String activity, BigDecimal amount, String reasonId)
            throws PosServer.Unauthorized, PosServer.Fail {
        JsonObject item = obj("Id", PosServer.newId(), "Activity", activity, "Amount", amount, "Date", now(),
                "Employee", PosServer.publicEmployee(call.employee()), "ReasonId", reasonId);
        items(call.pos, call.terminalId()).add(item);
        return item;
    }

    /** The totals of the cash drawer items of a shift's window (start and end millis). */
    private JsonElement cashDrawerInfo(PosServer.Call call, long[] window) throws PosServer.Unauthorized, PosServer.Fail {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject item : items(call.terminalId())) {
            long at = PosServer.millis(item.get("Date"));
            if (at >= window[0] && at <= window[1]) all.add(item);
        }
        BigDecimal[] totals = new BigDecimal[11];
        java.util.Arrays.fill(totals, BigDecimal.ZERO);
        JsonObject lastCheck = null;
        for (JsonObject item : all) {
            int act = Integer.parseInt(str(item, "Activity"));
            if (act <= 10) totals[act] = totals[act].add(dec(item, "Amount"));
            if (act == 7) lastCheck = item;
        }
        BigDecimal surcharge = BigDecimal.ZERO; // the surcharges paid in cash in the window
        for (OrderHandler.Held held : pos.orders.values()) {
            if (!call.terminalId().equals(str(held.order, "TerminalId"))) continue;
            for (JsonElement t : held.order.getAsJsonArray("Transactions")) {
                JsonObject tender = t.getAsJsonObject().getAsJsonObject("Tenders");
                long at = PosServer.millis(t.getAsJsonObject().get("TransactionDate"));
                if ("paid".equals(str(t.getAsJsonObject(), "TransactionType")) && "0".equals(str(tender, "PaymentCode"))
                        && at >= window[0] && at <= window[1]) surcharge = surcharge.add(dec(tender, "SurchargeAmount"));
            }
        }
        BigDecimal initial = totals[9];
        BigDecimal calculated = initial.add(totals[1]).subtract(totals[6]).add(totals[5]).add(totals[3])
                .subtract(totals[4]).subtract(totals[2]).add(totals[0]).subtract(totals[8]);
        return obj("LastCheckDate", lastCheck == null ? null : lastCheck.get("Date"),
                "Balance", lastCheck == null ? calculated : dec(lastCheck, "Amount"), "CalculatedBalance", calculated,
                "InitialDayAmount", initial, "CalculatedInitialDayAmount", initial, "Sales", totals[1],
                "CashierIn", totals[0], "CashierOut", totals[8], "RefundTotal", totals[6], "TipsTotal", totals[5],
                "Surcharge", surcharge, "CashInTotal", totals[3], "CashOutTotal", totals[4],
                "BankWithdrawTotal", totals[2]);
    }

    /** The X report of the shift holding that cash drawer item (the last shift when null): its cash drawer totals and this terminal's orders. */
    private JsonElement xReport(PosServer.Call call, String itemId) throws PosServer.Unauthorized, PosServer.Fail {
        long[] window = Reports.window(pos, call.terminalId(), itemId);
        JsonObject info = cashDrawerInfo(call, window).getAsJsonObject();
        int orders = 0, voided = 0, customers = 0, transactions = 0;
        BigDecimal income = BigDecimal.ZERO, refunded = BigDecimal.ZERO, auto = BigDecimal.ZERO, voidedAmount = BigDecimal.ZERO,
                taxes = BigDecimal.ZERO, voidedItems = BigDecimal.ZERO, manual = BigDecimal.ZERO, markup = BigDecimal.ZERO,
                surcharge = BigDecimal.ZERO, roundingUp = BigDecimal.ZERO, roundingDown = BigDecimal.ZERO;
        java.util.Map<String, JsonObject> incomes = new java.util.LinkedHashMap<>();
        for (OrderHandler.Held held : pos.orders.values()) {
            JsonObject order = held.order;
            if (!call.terminalId().equals(str(order, "TerminalId")) || PosServer.millis(order.get("Created")) < window[0]
                    || PosServer.millis(order.get("Created")) > window[1]) continue;
            orders++;
            if (order.has("Customer") && order.get("Customer").isJsonObject()) customers++;
            if (OrderHandler.VOID.equals(held.status())) {
                voided++;
                voidedAmount = voidedAmount.add(dec(order, "Amount"));
            }
            for (JsonObject item : held.deleted) voidedItems = voidedItems.add(dec(item, "CalculatedPrice"));
            for (JsonElement i : held.items()) {
                JsonObject item = i.getAsJsonObject();
                if (!OrderHandler.NOT_PAID.equals(str(order, "PaymentStatus"))) // the paid orders', as DayIncome counts
                    taxes = taxes.add(dec(item, "CalculatedPrice")).subtract(dec(item, "CalculatedPriceWithoutTax"));
                for (JsonElement d : array(item, "Discounts")) {
                    BigDecimal amount = dec(d.getAsJsonObject(), "TotalAmount");
                    String type = str(d.getAsJsonObject(), "DiscountType");
                    if (d.getAsJsonObject().get("IsMarkup").getAsBoolean()) markup = markup.add(amount);
                    else if ("3".equals(type) || "15".equals(type)) manual = manual.add(amount); // the employee's: of the list, or open
                    else auto = auto.add(amount); // the automatic ones (points, customer, promotion, ...)
                }
            }
            for (JsonElement t : order.getAsJsonArray("Transactions")) {
                transactions++;
                JsonObject tender = t.getAsJsonObject().getAsJsonObject("Tenders");
                BigDecimal amount = dec(tender, "TransactionAmount");
                if ("refund".equals(str(t.getAsJsonObject(), "TransactionType"))) {
                    refunded = refunded.add(amount);
                    continue;
                }
                income = income.add(amount);
                surcharge = surcharge.add(dec(tender, "SurchargeAmount"));
                BigDecimal rounded = dec(tender, "RoundedDelta");
                if (rounded.signum() > 0) roundingUp = roundingUp.add(rounded);
                else roundingDown = roundingDown.add(rounded);
                String code = str(tender, "PaymentCode");
                JsonObject line = incomes.computeIfAbsent(code, c -> obj("Amount", 0, "PaymentType", "0".equals(c) ? "1" : "3".equals(c) || "4".equals(c) ? "2" : "5",
                        "TenderId", null, "TenderName", tender.get("PaymentTypeName")));
                line.addProperty("Amount", dec(line, "Amount").add(amount));
            }
        }
        JsonObject employee = call.employee();
        return obj("ReportId", itemId != null ? itemId : PosServer.newId(), "Created", obj("DateTime", now(), "OffsetMinutes", 0), "ShiftStarted", PosServer.date(window[0]),
                "StoreName", str(call.store(), "Name"), "UserName", str(employee, "FirstName") + " " + str(employee, "LastName"),
                "TerminalName", str(call.terminal(), "Name"), "InitialAmount", info.get("InitialDayAmount"), "TotalOrders", orders,
                "VoidedOrders", voided, "TotalCustomers", customers, "TotalTransactions", transactions,
                "ExpectedAmount", info.get("CalculatedBalance"), "TotalCashIn", info.get("CashInTotal"), "TotalCashOut", info.get("CashOutTotal"),
                "DayIncome", income, "Refunded", refunded, "Withdrawed", info.get("BankWithdrawTotal"), "TotalDiscount", manual.add(auto),
                "TotalTaxes", taxes, "TipsTotal", info.get("TipsTotal"), "VoidedItemsAmount", voidedItems, "Surcharge", surcharge,
                "VoidedOrdersAmount", voidedAmount, "RoundingUp", roundingUp, "RoundingDown", roundingDown, "ManualDiscount", manual,
                "AutoDiscount", auto, "TotalMarkup", markup, "Incomes", PosServer.GSON.toJsonTree(new ArrayList<>(incomes.values())),
                "DriverDetails", new JsonArray(), "PaymentSystems", new JsonArray());
    }

    private JsonElement pagedCashDrawerItems(PosServer.Call call, JsonObject filter) throws PosServer.Unauthorized, PosServer.Fail {
        List<JsonObject> list = new ArrayList<>();
        long from = PosServer.millis(filter.get("DateStart")), to = PosServer.millis(filter.get("DateEnd"));
        for (JsonObject item : items(call.terminalId())) {
            long at = PosServer.millis(item.get("Date"));
            if ((str(filter, "Activity") == null || str(filter, "Activity").equals(str(item, "Activity")))
                    && at >= from && (to == 0 || at <= to)) list.add(0, item);
        }
        return obj("Count", list.size(), "Results", page(list, integer(filter, "Offset", 0), integer(filter, "Count", 30)));
    }

    static JsonArray page(List<JsonObject> list, int offset, int count) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < list.size() && (count <= 0 || i < offset + count); i++) page.add(list.get(i));
        return page;
    }

    private JsonElement customers(PosServer.Call call, JsonObject request) throws PosServer.Unauthorized {
        call.employee();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : array(pos.data, "Customers")) {
            // the filters are joined by their relation (0 And, 1 Or); compare methods 0 Equals, 1
            // Contains, 11 StartsWith, 12 EndsWith, case-insensitive
            Boolean match = null;
            for (JsonElement f : array(request, "Filters")) {
                JsonObject filter = f.getAsJsonObject();
                String raw = str(c.getAsJsonObject(), str(filter, "Selector")), field = raw == null ? "" : raw.toLowerCase();
                String value = String.valueOf(str(filter, "Value")).toLowerCase();
                String method = str(filter, "Method");
                boolean hit = raw != null && ("0".equals(method) ? field.equals(value) : "11".equals(method) ? field.startsWith(value)
                        : "12".equals(method) ? field.endsWith(value) : field.contains(value));
                match = match == null ? hit : "1".equals(str(filter, "Relation")) ? match || hit : match && hit;
            }
            if (match == null || match) list.add(c.getAsJsonObject());
        }
        return obj("Count", list.size(), "Results", page(list, integer(request, "Skip", 0), integer(request, "Take", 0)));
    }

    /** The store's menu in MenuCacheWCFDict's form: dictionaries as Key/Value lists, names by language. */
    private JsonElement menus(JsonArray storeIds) {
        JsonArray result = new JsonArray();
        for (JsonElement m : array(pos.data, "Menus")) {
            JsonObject menu = m.getAsJsonObject();
            if (storeIds.size() > 0 && !storeIds.contains(menu.get("StoreId"))) continue;
            JsonArray names = new JsonArray(), categories = new JsonArray(), items = new JsonArray(), groups = new JsonArray(),
                    modifiers = new JsonArray(), taxes = new JsonArray(), itemTaxes = new JsonArray(), itemGroups = new JsonArray();
            for (JsonElement c : array(menu, "Categories")) {
                categories.add(entry(str(c.getAsJsonObject(), "CategoryId"), c));
                names.add(entry(str(c.getAsJsonObject(), "CategoryId"), name(c.getAsJsonObject(), "CategoryId")));
            }
            JsonArray prices = new JsonArray();
            for (JsonElement i : array(menu, "Items")) {
                JsonObject item = i.getAsJsonObject().deepCopy();
                String id = str(item, "MenuItemId");
                // the item's price, as the one price list of the menu holds it
                item.addProperty("PriceListItemVersionId", str(item, "MenuItemVersionId") + "-price");
                prices.add(obj("PriceListItemVersionId", item.get("PriceListItemVersionId"), "RecipeItemVersionId", item.get("MenuItemVersionId"),
                        "RecipeItemId", id, "Price", item.get("Price")));
                items.add(entry(id, item));
                names.add(entry(id, name(item, "MenuItemId")));
                for (JsonElement taxId : array(item, "Taxes")) itemTaxes.add(obj("MenuItemId", id, "TaxId", taxId, "OrderTypes", 0));
                for (JsonElement groupId : array(item, "ModifierGroups")) itemGroups.add(obj("MenuItemId", id, "ModifierGroupId", groupId));
            }
            for (JsonElement g : array(menu, "ModifierGroups")) groups.add(entry(str(g.getAsJsonObject(), "Id"), g));
            for (JsonElement c : array(menu, "Modifiers")) {
                modifiers.add(entry(str(c.getAsJsonObject(), "Id"), c));
                names.add(entry(str(c.getAsJsonObject(), "Id"), name(c.getAsJsonObject(), "Id")));
            }
            for (JsonElement t : array(pos.data, "Taxes")) taxes.add(entry(str(t.getAsJsonObject(), "TaxId"), t));
            // the times each category and item is sold: those it names, else all the data file's
            JsonArray availabilities = new JsonArray(), itemTimes = new JsonArray(), categoryTimes = new JsonArray();
            for (JsonElement a : array(pos.data, "Availabilities")) availabilities.add(entry(str(a.getAsJsonObject(), "AvailabilityId"), a));
            for (JsonElement c : array(menu, "Categories")) for (JsonElement a : times(c.getAsJsonObject()))
                categoryTimes.add(obj("MenuCategoryId", c.getAsJsonObject().get("CategoryId"), "AvailabilityId", a));
            for (JsonElement i : array(menu, "Items")) for (JsonElement a : times(i.getAsJsonObject()))
                itemTimes.add(obj("MenuItemId", i.getAsJsonObject().get("MenuItemId"), "AvailabilityId", a));
            JsonArray languages = new JsonArray();
            languages.add(entry(PosServer.str(pos.data, "Language"), names));
            JsonArray priceLists = new JsonArray();
            priceLists.add(obj("PriceListId", str(menu, "StoreId") + "-prices", "PriceListItems", prices));
            result.add(obj("StoreId", menu.get("StoreId"), "PriceIncludesTax", menu.get("PriceIncludesTax"),
                    "AllowSalesWithInventoryLack", true, "MenuCategories", categories, "MenuItems", items,
                    "ModifierGroups", groups, "CommonModifiers", modifiers, "ModifierGroup2MenuItem", itemGroups,
                    "Taxes", taxes, "MenuItem2Taxes", itemTaxes, "Language", languages, "Tenders", array(pos.data, "Tenders"),
                    "MenuItemImages", new JsonArray(), "Availabilities", availabilities, "MenuItem2Availability", itemTimes,
                    "MenuCategory2Availability", categoryTimes, "RelatedModifiers", new JsonArray(), "PriceLists", priceLists,
                    "Coupons", new JsonArray()));
        }
        return result;
    }

    /** The availability ids a category or item names, else every one of the data file. */
    private JsonArray times(JsonObject entry) {
        if (entry.has("Availabilities")) return array(entry, "Availabilities");
        JsonArray ids = new JsonArray();
        for (JsonElement a : array(pos.data, "Availabilities")) ids.add(a.getAsJsonObject().get("AvailabilityId"));
        return ids;
    }

    private static JsonObject entry(String key, JsonElement value) {
        return obj("Key", key, "Value", value);
    }

    private JsonObject name(JsonObject item, String idField) {
        return obj("ItemId", item.get(idField), "Name", item.get("Name"), "Description", item.get("Description"),
                "LanguageCode", PosServer.str(pos.data, "Language"));
    }
}
