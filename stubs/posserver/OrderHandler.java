// Stand-in for the POS back-end's OrderService.svc (part of PosServer): the calls of the app's
// OrderApi. Orders are kept in the app's Order form; after every change their totals are computed
// from the menu of the data file: each item's price (or its override or user price) plus its
// modifiers, times its quantity or weight, less its discounts and plus its markups, with the
// menu item's taxes added (or taken out of the price where the menu's prices include tax). A payment
// or refund adds the order's transactions and sets its payment status.
package posserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static posserver.PosServer.array;
import static posserver.PosServer.dec;
import static posserver.PosServer.find;
import static posserver.PosServer.integer;
import static posserver.PosServer.json;
import static posserver.PosServer.millis;
import static posserver.PosServer.money;
import static posserver.PosServer.now;
import static posserver.PosServer.obj;
import static posserver.PosServer.str;

/**
 * Answers the order calls by name and keeps each order as a Held in pos.orders, together with its
 * side state: applied discounts, price overrides, tax-exempt item ids, transaction ids already
 * seen, per-item taxes, status history, removed items and a pending payment. A call name it does
 * not know gives null. Most edits first go through editable, which refuses an order that is void
 * or whose PaymentStatus is not NOT_PAID. They then run changed, which stamps the order as updated
 * and recomputes its totals only while the order is still unpaid. A card payment takes two calls:
 * TryProcessPaymentTransaction stores the request as pending, and SavePaymentTransaction requires
 * it, raises tender tips from the pin pad data, applies the payment through pay and clears it;
 * CancelPaymentTransaction only clears it. pay skips a TransactionId it has already seen, so a
 * CreateOrUpdateOrder sync that is sent again does not pay twice, and the static list and digest
 * read the same pos.orders for the other services.
 */
final class OrderHandler extends PosServer.Service {
    /** OrderStatus and PaymentStatus codes. */
    static final String NEW = "1", CLOSED = "11", VOID = "12";
    static final String PAID = "1", NOT_PAID = "2", FULL_REFUNDED = "3", PART_REFUNDED = "4",
            PART_PAID_FULL_REFUNDED = "5", PART_PAID_PART_REFUNDED = "6", PART_PAID = "7";
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** An order with what the server keeps beside it. */
    static final class Held {
        final JsonObject order;
        /** Discounts and markups applied: DiscountId, Name, Value, ValueType, IsMarkup, DiscountType, OrderItemIds. */
        final List<JsonObject> discounts = new ArrayList<>();
        final Map<String, BigDecimal> overrides = new HashMap<>();
        final Set<String> taxExempt = new HashSet<>();
        final Set<String> transactionIds = new HashSet<>();
        final Map<String, JsonArray> itemTaxes = new HashMap<>();
        final List<JsonObject> history = new ArrayList<>();
        /** Items removed from the order, each with the employee who removed it (DeletedBy), for the deleted items reports. */
        final List<JsonObject> deleted = new ArrayList<>();
        JsonObject pending;
        /** The pin pad's data of the card payments saved (PinPadData of SavePaymentTransaction). */
        final JsonArray pinPads = new JsonArray();
        BigDecimal change = BigDecimal.ZERO;
        long updated = System.currentTimeMillis();

        Held(JsonObject order) {
            this.order = order;
        }

        JsonArray items() {
            return order.getAsJsonArray("OrderItems");
        }

        String status() {
            return str(order, "Status");
        }
    }

    OrderHandler(PosServer pos) {
        super(pos, "/OrderService.svc/json/");
    }

    @Override
    JsonElement answer(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        call.employee();
        JsonObject body = call.bodyObject();
        switch (call.name) {
            case "AddOrder": {
                Held held = pos.orders.get(call.query.get("orderId"));
                if (held == null) held = create(call, call.query.get("orderId"), call.query.get("orderType"), call.bodyText());
                return held.order;
            }
            case "CreateOrUpdateOrder":
                return createOrUpdate(call, body);
            case "GetOrderById":
                return held(call.orderId()).order;
            case "GetOrderInfo": {
                JsonArray costs = new JsonArray();
                for (JsonElement item : held(call.orderId()).items())
                    costs.add(obj("Key", item.getAsJsonObject().get("OrderItemId"), "Value", item.getAsJsonObject().get("CalculatedPrice")));
                return obj("AvailableFreeItems", new JsonArray(), "OrderItemsCosts", costs);
            }
            case "IsOrderPaid":
                return json(PAID.equals(str(held(call.orderId()).order, "PaymentStatus")));
            case "GetOrderStatusHistory":
                return PosServer.GSON.toJsonTree(held(call.orderId()).history);
            case "GetOrderReceiptsByOrderId": {
                JsonArray receipts = new JsonArray();
                receipts.add(receipt(held(call.orderId())));
                return receipts;
            }
            case "GetIssuedItems":
                return held(call.orderId()).items();
            // items
            case "AddOrderItem":
            case "UpdateOrderItem":
            case "UpdateOrderItemQuantity":
                return putItem(editable(itemOrderId(call, body)), body);
            case "AddGiftCardToOrder":
                // a line of one card of the type's value (BasePrice), named as a refill's line is
                body.addProperty("Name", "Gift card " + str(body, "CardNumber"));
                body.addProperty("Quantity", 1);
                body.addProperty("UOM", "21");
                return putItem(editable(itemOrderId(call, body)), body);
            case "RefillGiftCard": {
                // a line of the refill's amount for a card the data file knows; paid, it credits the card
                if (find(array(pos.data, "GiftCards"), "CardNumber", str(body, "CardNumber")) == null)
                    throw new PosServer.Fail(51, "Gift card is not found");
                body.addProperty("BasePrice", new BigDecimal(call.query.get("amount")));
                body.addProperty("Name", "Gift card " + str(body, "CardNumber"));
                body.addProperty("Quantity", 1);
                body.addProperty("UOM", "21");
                return putItem(editable(itemOrderId(call, body)), body);
            }
            case "AddFreeOrderItems": {
                JsonArray added = new JsonArray();
                for (JsonElement item : call.body.getAsJsonArray())
                    added.add(putItem(editable(itemOrderId(call, item.getAsJsonObject())), item.getAsJsonObject()));
                return added;
            }
            case "RemoveProductFromOrder": {
                Held held = editable(itemOrderId(call, body));
                JsonObject removed = find(held.items(), "OrderItemId", str(body, "OrderItemId"));
                if (held.items().remove(removed)) held.deleted.add(deleted(call, removed));
                return changed(held);
            }
            case "RemoveAllOrderItems": {
                Held held = editable(call.orderId());
                for (JsonElement item : held.items()) held.deleted.add(deleted(call, item.getAsJsonObject()));
                held.order.add("OrderItems", new JsonArray());
                return changed(held);
            }
            case "OverridePrice": {
                Held held = editable(call.orderId());
                held.overrides.put(str(body, "OrderItemId"), dec(body, "NewPrice"));
                return changed(held);
            }
            case "SetTaxExempt": {
                Held held = editable(call.orderId());
                for (JsonElement id : array(body, "OrderItemIds")) {
                    if (body.get("SetTaxExempt").getAsBoolean()) held.taxExempt.add(id.getAsString());
                    else held.taxExempt.remove(id.getAsString());
                }
                return changed(held);
            }
            case "UpdateCourseInItems": {
                Held held = editable(call.orderId());
                for (JsonElement c : array(body, "CoursedItems")) {
                    JsonObject item = find(held.items(), "OrderItemId", str(c.getAsJsonObject(), "OrderItemId"));
                    if (item != null) item.add("Course", c.getAsJsonObject().get("Course"));
                }
                return changed(held);
            }
            case "CopyOrMoveOrderItemToSeat": { // the item to the seat, moved or copied as a new line
                Held held = editable(call.orderId());
                JsonObject item = find(held.items(), "OrderItemId", str(body, "OrderItemId"));
                if (item == null) throw new PosServer.Fail(0, "No such order item");
                if (!body.get("IsMove").getAsBoolean()) {
                    item = item.deepCopy();
                    for (String field : new String[] {"OrderItemId", "Created", "OrderItemStatus", "SentToKitchenPrinter"}) item.remove(field);
                    putItem(held, item);
                }
                item.add("Seat", body.get("Seat"));
                return changed(held);
            }
            case "UpdateIssuedItems": {
                Held held = held(call.orderId());
                for (JsonElement i : call.body.getAsJsonArray()) {
                    JsonObject item = find(held.items(), "OrderItemId", str(i.getAsJsonObject(), "OrderItemId"));
                    if (item != null) item.add("IssuedQuantity", i.getAsJsonObject().get("IssuedQty"));
                }
                return changed(held);
            }
            case "MoveOrderItemsToAnotherOrder": {
                Held from = editable(call.orderId()), to = editable(str(body, "AnotherOrderId"));
                for (JsonElement id : array(body, "OrderItemIds")) {
                    JsonObject item = find(from.items(), "OrderItemId", id.getAsString());
                    if (item == null) continue;
                    from.items().remove(item);
                    putItem(to, item);
                }
                if (str(body, "TableId") != null) to.order.add("Table", json(table(str(body, "TableId"))));
                changed(to);
                return changed(from);
            }
            case "RepeatOrder": {
                Held from = held(call.query.get("previousOrderId")), to = editable(call.query.get("newOrderId"));
                for (JsonElement item : from.items()) {
                    JsonObject copy = item.getAsJsonObject().deepCopy();
                    for (String field : new String[] {"OrderItemId", "Created", "OrderItemStatus", "SentToKitchenPrinter"}) copy.remove(field);
                    putItem(to, copy);
                }
                return changed(to);
            }
            case "SetPrintedOnKitchenPrinterStatus": {
                Held held = held(call.orderId());
                for (JsonElement id : call.body.getAsJsonArray()) {
                    JsonObject item = find(held.items(), "OrderItemId", id.getAsString());
                    if (item != null) item.addProperty("SentToKitchenPrinter", true);
                }
                return changed(held);
            }
            // discounts
            case "AddDiscountOrMarkup":
            case "AddOpenDiscount":
                return addDiscount(editable(orderId(call, body)), body);
            case "RemoveDiscounts":
            case "RemoveMarkups": {
                Held held = editable(orderId(call, body));
                boolean markups = call.name.equals("RemoveMarkups");
                String id = str(body, "DiscountId");
                held.discounts.removeIf(d -> d.get("IsMarkup").getAsBoolean() == markups && (id == null || id.equals(str(d, "DiscountId"))));
                return changed(held);
            }
            case "GetAvailableDiscountsAndMarkupsByOrderItemId":
                return array(pos.data, "Discounts");
            // order details
            case "UpdateOrderNotes":
                return set(editable(call.orderId()), "Notes", json(call.bodyText()));
            case "UpdateOrderHiddenNote":
                return set(editable(orderId(call, body)), "HiddenNote", body.get("Note"));
            case "UpdatePartySize":
                return set(editable(orderId(call, body)), "PartySize", body.get("PartySize"));
            case "UpdateDineInTable":
                return set(editable(orderId(call, body)), "Table", json(table(str(body, "TableId"))));
            case "ChangeWantPayBy":
                return set(editable(orderId(call, body)), "WantPayBy", body.get("WantPayBy"));
            case "UsePoints": {
                // the customer's loyalty points pay part of the order, one unit of money a point:
                // a points discount on the order, taken from the customer's points
                Held held = editable(orderId(call, body));
                int points = integer(body, "NumberOfPoints", 0);
                JsonObject info = held.order.has("PointsInfo") && held.order.get("PointsInfo").isJsonObject() ? held.order.getAsJsonObject("PointsInfo") : null;
                if (info == null || points <= 0 || points > integer(info, "MaxPointsUsableForOrder", 0)) throw new PosServer.Fail(0, "These points can't be used");
                JsonObject customer = held.order.getAsJsonObject("Customer"); // the data file's customer itself
                customer.addProperty("PointsEarned", integer(customer, "PointsEarned", 0) - points);
                held.discounts.add(obj("DiscountId", PosServer.newId(), "Name", "Points", "Value", points, "ValueType", "1",
                        "IsMarkup", false, "DiscountType", "12", "OrderItemIds", new JsonArray()));
                return changed(held);
            }
            case "UpdateOrderCustomer":
                return set(editable(call.orderId()), "Customer", json(find(array(pos.data, "Customers"), "CustomerId", call.query.get("customerId"))));
            case "AddOrderToDelivery": {
                // the delivery's address (one of the customers' addresses), zone, party size, change and payment wish
                Held held = editable(str(body, "OrderId"));
                JsonObject delivery = held.order.has("DeliveryDetails") && held.order.get("DeliveryDetails").isJsonObject()
                        ? held.order.getAsJsonObject("DeliveryDetails") : new JsonObject();
                if (str(body, "AddressId") != null)
                    delivery.add("CustomerAddress", json(find(array(pos.data, "CustomerAddresses"), "AddressId", str(body, "AddressId"))));
                if (str(body, "DeliveryZoneId") != null)
                    delivery.add("DeliveryZone", json(find(array(pos.data, "AllDeliveryZones"), "DeliveryZoneId", str(body, "DeliveryZoneId"))));
                for (String field : new String[] {"PartySize", "ChangeFrom", "WantPayBy"})
                    if (body.has(field) && !body.get(field).isJsonNull()) held.order.add(field, body.get(field));
                return set(held, "DeliveryDetails", delivery);
            }
            case "AddOrderToDriver": {
                // the driver takes the order: it lists the order, the order's delivery names the driver
                Held held = editable(str(body, "OrderId"));
                JsonObject driver = find(array(pos.data, "DriversDetails"), "DriverId", str(body, "DriverId"));
                if (driver == null) throw new PosServer.Fail(0, "No such driver");
                array(driver, "Orders").add(str(body, "OrderId"));
                JsonObject delivery = held.order.has("DeliveryDetails") && held.order.get("DeliveryDetails").isJsonObject()
                        ? held.order.getAsJsonObject("DeliveryDetails") : new JsonObject();
                delivery.add("Driver", driver.deepCopy());
                return set(held, "DeliveryDetails", delivery);
            }
            case "CancelOrder":
                // the app's void of a whole order
                return status(call, held(call.orderId()), VOID, null);
            case "UpdateOrderStatusByOrderId":
                return status(call, held(call.orderId()), call.query.get("statusId"), null);
            case "SetPreorderPrinted": {
                Held held = held(call.orderId());
                return set(held, "PrintPreorderCount", json(integer(held.order, "PrintPreorderCount", 0) + 1));
            }
            case "SendReceipt":
            case "SaveFiscalData":
                held(call.orderId());
                return new JsonObject();
            // payments
            case "TryProcessPaymentTransaction": {
                call.openShift();
                JsonObject info = body.has("PaymentInfo") && body.get("PaymentInfo").isJsonObject()
                        ? body.getAsJsonObject("PaymentInfo") : obj("IsRefund", refund(body));
                Held held = held(orderId(call, info));
                check(held, refund(body));
                held.pending = body;
                info.addProperty("OrderId", str(held.order, "OrderId"));
                // a refund gets the card data the pin pad gave for the order's payments, to reverse them on it
                if (refund(body)) info.add("PinPadData", held.pinPads.deepCopy());
                else if (!info.has("PinPadData")) info.add("PinPadData", new JsonArray());
                return info;
            }
            case "SavePaymentTransaction": {
                Held held = held(orderId(call, body));
                if (held.pending == null) throw new PosServer.Fail(51, "No transaction to save");
                // a tip the customer added on the pin pad raises the tip of the card tender it paid (in tender order)
                JsonArray pinPads = array(body, "PinPadData");
                int next = 0;
                for (JsonElement t : refund(held.pending) ? new JsonArray() : array(held.pending.getAsJsonObject("Transaction"), "Tenders")) {
                    JsonObject tender = t.getAsJsonObject(), pin = next < pinPads.size() ? pinPads.get(next).getAsJsonObject() : null;
                    if (pin == null || !String.valueOf(integer(tender, "TenderType", 0)).equals(str(pin, "Tender"))) continue;
                    next++;
                    BigDecimal more = dec(pin, "TipAmount").subtract(dec(tender, "TipAmount"));
                    if (more.signum() > 0) { // the card paid the tender's amount and the tip added on the pin pad
                        tender.add("TipAmount", pin.get("TipAmount"));
                        tender.addProperty("Amount", dec(tender, "Amount").add(more));
                    }
                }
                pay(call, held, held.pending);
                if (!refund(held.pending)) held.pinPads.addAll(pinPads);
                held.pending = null;
                return new JsonObject();
            }
            case "MobilePayment": {
                // the app finishes an order paid in full (OrderManager.finishOrder): it is closed
                Held held = held(call.orderId());
                if (!PAID.equals(str(held.order, "PaymentStatus"))) throw new PosServer.Fail(51, "The order is not paid");
                return status(call, held, CLOSED, null);
            }
            case "CancelPaymentTransaction":
                held(orderId(call, body)).pending = null;
                return new JsonObject();
            case "CalculateTendersFees": {
                JsonArray fees = new JsonArray();
                for (JsonElement tender : array(body, "Tenders")) {
                    JsonObject t = tender.getAsJsonObject();
                    fees.add(obj("FeeAmount", 0, "SurchargeAmount", 0, "RoundedTenderAmount", dec(t, "Amount"),
                            "RoundedDelta", 0, "TenderId", t.get("TenderId"), "TenderType", t.get("TenderType")));
                }
                return fees;
            }
            default:
                return null;
        }
    }

    // --- orders ---

    private Held held(String orderId) throws PosServer.Fail {
        Held held = orderId == null ? null : pos.orders.get(orderId);
        if (held == null) throw new PosServer.Fail(PosServer.ORDER_NOT_FOUND, "Order " + orderId + " not found");
        return held;
    }

    /** An order that may still change: not void, not paid. */
    private Held editable(String orderId) throws PosServer.Fail {
        Held held = held(orderId);
        if (VOID.equals(held.status())) throw new PosServer.Fail(PosServer.ORDER_IS_VOID, "Order is void");
        if (!NOT_PAID.equals(str(held.order, "PaymentStatus"))) throw new PosServer.Fail(PosServer.ALREADY_PAID, "Order is paid");
        return held;
    }

    private static String orderId(PosServer.Call call, JsonObject body) {
        return str(body, "OrderId") != null ? str(body, "OrderId") : call.orderId();
    }

    private static String itemOrderId(PosServer.Call call, JsonObject item) {
        return orderId(call, item);
    }

    private Held create(PosServer.Call call, String orderId, String type, String storeId)
            throws PosServer.Fail, PosServer.Unauthorized {
        call.openShift();
        JsonObject store = pos.store(storeId);
        if (store == null) store = call.store();
        int number = 0;
        for (Held h : pos.orders.values()) number = Math.max(number, integer(h.order, "Number", 0));
        JsonObject order = obj("OrderId", orderId == null ? PosServer.newId() : orderId, "Number", number + 1,
                "Type", type == null ? "5" : type, "Status", NEW, "PaymentStatus", NOT_PAID, "PaidBy", "0",
                "Created", now(), "Closed", null, "StoreId", str(store, "Id"), "StoreName", str(store, "Name"),
                "TerminalId", call.terminalId(), "Employee", PosServer.publicEmployee(call.employee()),
                "OrderItems", new JsonArray(), "Transactions", new JsonArray(), "Amount", 0, "TipAmount", 0,
                "PartySize", 0, "PrintPreorderCount", 0);
        if ("4".equals(type)) order.add("DeliveryDetails", new JsonObject()); // a delivery's address, zone and driver, none yet
        Held held = new Held(order);
        pos.orders.put(str(order, "OrderId"), held);
        history(call, held, NEW, null);
        return held;
    }

    /** The app's offline sync: the whole order in CreateOrUpdateRequest's form. */
    private JsonElement createOrUpdate(PosServer.Call call, JsonObject request) throws PosServer.Fail, PosServer.Unauthorized {
        Held held = pos.orders.get(str(request, "OrderId"));
        if (held == null) held = create(call, str(request, "OrderId"), str(request, "Type"), str(request, "StoreId"));
        JsonObject order = held.order;
        if (request.has("Number") && !request.get("Number").isJsonNull()) order.add("Number", request.get("Number"));
        order.add("Notes", request.get("Note"));
        order.add("HiddenNote", request.get("HiddenNote"));
        order.add("OrderDateFrom", request.get("OrderDateFrom"));
        order.add("PartySize", request.get("PartySize"));
        order.add("WantPayBy", request.get("WantPayBy"));
        order.add("ChangeFrom", request.get("ChangeFrom"));
        order.add("Customer", json(find(array(pos.data, "Customers"), "CustomerId", str(request, "CustomerId"))));
        order.add("Table", json(table(str(request, "TableId"))));
        if (NOT_PAID.equals(str(order, "PaymentStatus"))) {
            JsonArray items = new JsonArray();
            held.discounts.clear();
            held.overrides.clear();
            for (JsonElement e : array(request, "OrderItems")) {
                JsonObject source = e.getAsJsonObject();
                String itemId = str(source, "OrderItemId");
                JsonObject item = find(held.items(), "OrderItemId", itemId);
                item = item == null ? obj("OrderItemId", itemId, "OrderId", str(order, "OrderId"), "OrderItemStatus", "1") : item;
                for (String field : new String[] {"MenuItemId", "MenuItemVersionId", "Quantity", "Weight", "UserSpecifiedPrice",
                        "Seat", "Note", "Modifiers", "DeletedModifiers", "Course", "Created", "MenuItemVersionIds"}) {
                    if (source.has(field)) item.add(field, source.get(field));
                }
                if (!dec(source, "PriceOverride").equals(BigDecimal.ZERO)) held.overrides.put(itemId, dec(source, "PriceOverride"));
                for (String list : new String[] {"Discounts", "Markups"}) {
                    for (JsonElement d : array(source, list)) {
                        JsonObject info = d.getAsJsonObject();
                        held.discounts.add(obj("DiscountId", info.get("DiscountId"), "Name", info.get("Name"),
                                "Value", info.has("Value") && !info.get("Value").isJsonNull() ? info.get("Value") : info.get("TotalAmount"),
                                "ValueType", info.has("Value") && !info.get("Value").isJsonNull() ? info.get("DiscountValueType") : json("1"),
                                "IsMarkup", list.equals("Markups"), "DiscountType", info.get("DiscountType"), "OrderItemIds", ids(itemId)));
                    }
                }
                items.add(item);
            }
            order.add("OrderItems", items);
            for (String list : new String[] {"Discounts", "Markups"}) {
                for (JsonElement d : array(request, list)) {
                    JsonObject known = find(array(pos.data, "Discounts"), "DiscountId", str(d.getAsJsonObject(), "DiscountId"));
                    if (known != null) held.discounts.add(fromDiscount(known, null, d.getAsJsonObject().get("OrderItemIds")));
                }
            }
        }
        for (JsonElement change : array(request, "StatusChanges")) {
            String status = str(change.getAsJsonObject(), "OrderStatus");
            if (status != null && !status.equals(held.status())) status(call, held, status, str(change.getAsJsonObject(), "Reason"));
        }
        changed(held);
        JsonObject payment = request.has("PaymentTransaction") && request.get("PaymentTransaction").isJsonObject()
                ? request.getAsJsonObject("PaymentTransaction") : null;
        if (payment != null) pay(call, held, payment);
        if (request.has("RefundTransaction") && request.get("RefundTransaction").isJsonObject())
            pay(call, held, request.getAsJsonObject("RefundTransaction"));
        return held.order;
    }

    private static JsonObject deleted(PosServer.Call call, JsonObject item) throws PosServer.Unauthorized {
        item.add("DeletedBy", PosServer.publicEmployee(call.employee()));
        return item;
    }

    private static JsonArray ids(String id) {
        JsonArray ids = new JsonArray();
        ids.add(id);
        return ids;
    }

    private JsonObject table(String tableId) {
        for (JsonElement plan : array(pos.data, "FloorPlans")) {
            JsonObject table = find(array(plan.getAsJsonObject(), "Tables"), "TableId", tableId);
            if (table != null) return table;
        }
        return null;
    }

    private JsonElement set(Held held, String field, JsonElement value) {
        held.order.add(field, value);
        return changed(held);
    }

    /** A status change: a paid order can't be voided; closing stamps the close time. */
    private JsonElement status(PosServer.Call call, Held held, String status, String reason)
            throws PosServer.Fail, PosServer.Unauthorized {
        if (VOID.equals(status) && PAID.equals(str(held.order, "PaymentStatus")))
            throw new PosServer.Fail(PosServer.ALREADY_PAID, "A paid order can't be voided");
        if (VOID.equals(held.status())) throw new PosServer.Fail(PosServer.ORDER_IS_VOID, "Order is void");
        held.order.addProperty("Status", status);
        if (CLOSED.equals(status) || VOID.equals(status)) held.order.addProperty("Closed", now());
        history(call, held, status, reason);
        return changed(held);
    }

    private void history(PosServer.Call call, Held held, String status, String reason) throws PosServer.Unauthorized {
        JsonObject change = obj("OrderId", held.order.get("OrderId"), "OrderStatus", status,
                "PayStatus", held.order.get("PaymentStatus"), "CreatedUtc", now(), "Reason", reason);
        held.history.add(change);
        held.order.add("LastStatusChangeDto", change);
        pos.event(2, call.employeeId(), obj("OrderId", held.order.get("OrderId"), "NewStatus", status,
                "OrderNumber", held.order.get("Number")));
    }

    /** Adds or replaces an item, named and priced from the menu. */
    private JsonElement putItem(Held held, JsonObject item) {
        JsonArray items = held.items();
        JsonObject old = find(items, "OrderItemId", str(item, "OrderItemId"));
        if (str(item, "OrderItemId") == null) item.addProperty("OrderItemId", PosServer.newId());
        item.addProperty("OrderId", str(held.order, "OrderId"));
        if (old != null) {
            for (String kept : new String[] {"OrderItemStatus", "SentToKitchenPrinter", "Created"}) {
                if (!item.has(kept) || item.get(kept).isJsonNull()) item.add(kept, old.get(kept));
            }
            items.set(indexOf(items, old), item);
        } else {
            if (!item.has("Created") || item.get("Created").isJsonNull()) item.addProperty("Created", now());
            if (!item.has("OrderItemStatus") || item.get("OrderItemStatus").isJsonNull()) item.addProperty("OrderItemStatus", "1");
            items.add(item);
        }
        changed(held);
        return item;
    }

    static int indexOf(JsonArray array, JsonElement element) {
        for (int i = 0; i < array.size(); i++) if (array.get(i) == element) return i;
        return -1;
    }

    private JsonElement addDiscount(Held held, JsonObject request) {
        JsonObject known = find(array(pos.data, "Discounts"), "DiscountId", str(request, "DiscountId"));
        JsonObject discount = known != null ? fromDiscount(known, request, request.get("OrderItemIds"))
                : obj("DiscountId", request.get("DiscountId"), "Name", "Open discount", "Value", request.get("DiscountValue"),
                "ValueType", request.get("ValueType"), "IsMarkup", false, "DiscountType", "15", "OrderItemIds", request.get("OrderItemIds"));
        held.discounts.add(discount);
        return changed(held);
    }

    private static JsonObject fromDiscount(JsonObject known, JsonObject request, JsonElement itemIds) {
        boolean given = request != null && request.has("DiscountValue") && !request.get("DiscountValue").isJsonNull();
        return obj("DiscountId", known.get("DiscountId"), "DiscountVersionId", known.get("DiscountVersionId"),
                "Name", known.get("Name"), "Value", given ? request.get("DiscountValue") : known.get("Value"),
                "ValueType", given ? request.get("ValueType") : known.get("Type"), "IsMarkup", known.get("IsMarkup"),
                "DiscountType", known.has("DiscountType") ? known.get("DiscountType") : json("3"), "OrderItemIds", itemIds);
    }

    // --- totals ---

    private JsonObject menu(String storeId) {
        JsonObject menu = find(array(pos.data, "Menus"), "StoreId", storeId);
        return menu != null ? menu : new JsonObject();
    }

    /** Recomputes the order's totals and stamps it changed. */
    private JsonElement changed(Held held) {
        held.updated = System.currentTimeMillis();
        JsonObject order = held.order;
        if (!NOT_PAID.equals(str(order, "PaymentStatus"))) return order;
        JsonObject menu = menu(str(order, "StoreId"));
        boolean included = menu.has("PriceIncludesTax") && menu.get("PriceIncludesTax").getAsBoolean();
        Map<String, BigDecimal> gross = new HashMap<>();
        BigDecimal all = BigDecimal.ZERO;
        int count = 0;
        for (JsonElement e : held.items()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject menuItem = find(array(menu, "Items"), "MenuItemId", str(item, "MenuItemId"));
            if (!item.has("Name") || item.get("Name").isJsonNull()) item.add("Name", menuItem == null ? null : menuItem.get("Name"));
            BigDecimal base = menuItem != null ? dec(menuItem, "Price") : dec(item, "BasePrice");
            item.addProperty("BasePrice", base);
            BigDecimal price = held.overrides.containsKey(str(item, "OrderItemId")) ? held.overrides.get(str(item, "OrderItemId"))
                    : item.has("UserSpecifiedPrice") && !item.get("UserSpecifiedPrice").isJsonNull() ? dec(item, "UserSpecifiedPrice") : base;
            int quantity = Math.max(integer(item, "Quantity", 1), 1);
            BigDecimal modifiers = BigDecimal.ZERO;
            for (JsonElement m : array(item, "Modifiers")) {
                JsonObject modifier = m.getAsJsonObject();
                JsonObject known = find(array(menu, "Modifiers"), "Id", str(modifier, "ModifierId"));
                if (known != null) {
                    modifier.add("Price", known.get("Price"));
                    modifier.add("Name", known.get("Name"));
                }
                modifiers = modifiers.add(dec(modifier, "Price").multiply(BigDecimal.valueOf(Math.max(integer(modifier, "Quantity", 1), 1))));
            }
            BigDecimal weight = dec(item, "Weight");
            BigDecimal line = price.multiply(weight.signum() > 0 ? weight : BigDecimal.valueOf(quantity))
                    .add(modifiers.multiply(BigDecimal.valueOf(quantity)));
            gross.put(str(item, "OrderItemId"), line);
            all = all.add(line);
            count += quantity;
        }
        BigDecimal amount = BigDecimal.ZERO, before = BigDecimal.ZERO;
        for (JsonElement e : held.items()) {
            JsonObject item = e.getAsJsonObject();
            String id = str(item, "OrderItemId");
            BigDecimal line = gross.get(id), net = line;
            int quantity = Math.max(integer(item, "Quantity", 1), 1);
            JsonArray infos = new JsonArray();
            for (JsonObject d : held.discounts) {
                JsonArray itemIds = array(d, "OrderItemIds");
                if (itemIds.size() > 0 && !itemIds.contains(json(id))) continue;
                BigDecimal base = itemIds.size() == 1 ? line : all;
                BigDecimal off = "2".equals(str(d, "ValueType")) ? line.multiply(dec(d, "Value")).divide(HUNDRED)
                        : base.signum() == 0 ? BigDecimal.ZERO : dec(d, "Value").multiply(line).divide(base, 10, RoundingMode.HALF_UP);
                off = money(off.min(line));
                boolean markup = d.get("IsMarkup").getAsBoolean();
                net = markup ? net.add(off) : net.subtract(off);
                infos.add(obj("DiscountId", d.get("DiscountId"), "DiscountVersionId", d.get("DiscountVersionId"),
                        "DiscountType", d.get("DiscountType"), "OneAmount", money(off.divide(BigDecimal.valueOf(quantity), 10, RoundingMode.HALF_UP)),
                        "TotalAmount", off, "Value", d.get("Value"), "DiscountValueType", d.get("ValueType"), "Name", d.get("Name"),
                        "IsMarkup", markup));
            }
            net = net.max(BigDecimal.ZERO);
            before = before.add(net);
            item.add("Discounts", infos);
            JsonArray taxes = new JsonArray();
            BigDecimal rate = BigDecimal.ZERO;
            JsonObject menuItem = find(array(menu, "Items"), "MenuItemId", str(item, "MenuItemId"));
            if (!held.taxExempt.contains(id)) {
                for (JsonElement taxId : array(menuItem, "Taxes")) {
                    JsonObject tax = find(pos.data.getAsJsonArray("Taxes"), "TaxId", taxId.getAsString());
                    if (tax != null) rate = rate.add(dec(tax, "TaxRate"));
                }
            }
            BigDecimal withoutTax = included ? net.multiply(HUNDRED).divide(HUNDRED.add(rate), 10, RoundingMode.HALF_UP) : net;
            BigDecimal withTax = included ? net : net.add(net.multiply(rate).divide(HUNDRED));
            if (!held.taxExempt.contains(id)) {
                for (JsonElement taxId : array(menuItem, "Taxes")) {
                    JsonObject tax = find(pos.data.getAsJsonArray("Taxes"), "TaxId", taxId.getAsString());
                    if (tax == null) continue;
                    BigDecimal total = money(withoutTax.multiply(dec(tax, "TaxRate")).divide(HUNDRED));
                    taxes.add(obj("TaxId", tax.get("TaxId"), "TaxName", tax.get("Name"), "TaxRate", tax.get("TaxRate"),
                            "TotalAmount", total, "OneAmount", money(total.divide(BigDecimal.valueOf(quantity), 10, RoundingMode.HALF_UP)),
                            "TaxVersionId", tax.get("TaxVersionId")));
                }
            }
            held.itemTaxes.put(id, taxes);
            item.addProperty("CalculatedPrice", money(withTax));
            item.addProperty("CalculatedPriceWithoutTax", money(withoutTax));
            amount = amount.add(money(withTax));
        }
        order.addProperty("Amount", amount);
        order.addProperty("TotalOrderItems", count);
        // a customer's points may pay up to the whole units of the amount before tax (the points discount is taken before tax)
        JsonObject customer = order.has("Customer") && order.get("Customer").isJsonObject() ? order.getAsJsonObject("Customer") : null;
        BigDecimal spent = BigDecimal.ZERO;
        for (JsonObject d : held.discounts) if ("12".equals(str(d, "DiscountType"))) spent = spent.add(dec(d, "Value"));
        order.add("PointsInfo", customer == null ? null : obj("MaxPointsUsableForOrder", Math.min(integer(customer, "PointsEarned", 0), before.intValue()),
                "PointsSpent", spent, "PointsEarned", 0));
        return order;
    }

    // --- payments ---

    private static boolean refund(JsonObject transaction) {
        JsonObject info = transaction.has("PaymentInfo") && transaction.get("PaymentInfo").isJsonObject()
                ? transaction.getAsJsonObject("PaymentInfo") : new JsonObject();
        JsonObject params = transaction.has("Transaction") && transaction.get("Transaction").isJsonObject()
                ? transaction.getAsJsonObject("Transaction") : new JsonObject();
        return (info.has("IsRefund") && info.get("IsRefund").getAsBoolean()) || "1".equals(str(params, "TransType"));
    }

    private static void check(Held held, boolean refund) throws PosServer.Fail {
        if (VOID.equals(held.status())) throw new PosServer.Fail(PosServer.ORDER_IS_VOID, "Order is void");
        if (!refund && PAID.equals(str(held.order, "PaymentStatus"))) throw new PosServer.Fail(PosServer.ALREADY_PAID, "Order is paid");
    }

    /** Applies a RequestTransaction once: a transaction per tender, cash into the drawer, and the payment status. */
    private void pay(PosServer.Call call, Held held, JsonObject transaction) throws PosServer.Fail, PosServer.Unauthorized {
        call.openShift();
        String transactionId = str(transaction, "TransactionId");
        if (transactionId != null && !held.transactionIds.add(transactionId)) return;
        boolean refund = refund(transaction);
        check(held, refund);
        JsonObject order = held.order;
        BigDecimal amount = dec(order, "Amount");
        BigDecimal[] sums = sums(order);
        Set<String> paidBy = new HashSet<>();
        JsonObject params = transaction.has("Transaction") ? transaction.getAsJsonObject("Transaction") : new JsonObject();
        JsonArray tenders = array(params, "Tenders");
        // a refund that names no tender refunds every tender paid
        for (JsonElement t : refund && tenders.size() == 0 ? order.getAsJsonArray("Transactions") : new JsonArray()) {
            JsonObject paid = t.getAsJsonObject().getAsJsonObject("Tenders");
            if ("paid".equals(str(t.getAsJsonObject(), "TransactionType"))) tenders.add(obj("TenderName", paid.get("PaymentTypeName"),
                    "TenderType", Integer.parseInt(str(paid, "PaymentCode")), "Amount", paid.get("TransactionAmount")));
        }
        for (JsonElement t : tenders) {
            JsonObject tender = t.getAsJsonObject();
            // a tender's amount pays its tip too (the receipt's total has the tips in)
            BigDecimal due = refund ? sums[0].subtract(sums[1]) : amount.add(dec(order, "TipAmount")).add(dec(tender, "TipAmount")).subtract(sums[0]);
            BigDecimal value = dec(tender, "Amount").min(due.max(BigDecimal.ZERO));
            if (!refund) held.change = held.change.add(dec(tender, "Amount").subtract(value));
            int type = integer(tender, "TenderType", 0);
            if (type == 5 && !refund) {
                // a gift card pays from its balance
                JsonObject card = find(array(pos.data, "GiftCards"), "CardNumber", str(tender, "Ccnum"));
                if (card == null) throw new PosServer.Fail(51, "Gift card is not found");
                if (dec(card, "Balance").compareTo(value) < 0) throw new PosServer.Fail(51, "Gift card balance is not sufficient");
                card.addProperty("Balance", dec(card, "Balance").subtract(value));
            }
            order.getAsJsonArray("Transactions").add(obj("Id", PosServer.newId(), "Index", order.getAsJsonArray("Transactions").size(),
                    "TransactionNumber", order.getAsJsonArray("Transactions").size() + 1, // as the receipt numbers its last one
                    "TransactionDate", now(), "TransactionType", refund ? "refund" : "paid", "OrderId", order.get("OrderId"),
                    "Employee", PosServer.publicEmployee(call.employee()), "TerminalId", call.terminalId(),
                    "Tenders", obj("PaymentTypeName", tender.get("TenderName"), "PaymentCode", String.valueOf(type), "TransactionAmount", value,
                            "SurchargeAmount", tender.get("SurchargeAmount"), "RoundedDelta", tender.get("RoundedDelta"))));
            // a cash sale's tip goes into the drawer as its Tips item, the rest as its transaction
            if (type == 0) TerminalHandler.addCashDrawerItem(call, refund ? TerminalHandler.REFUND : TerminalHandler.TRANSACTION,
                    refund ? value : value.subtract(dec(tender, "TipAmount")), null);
            if (dec(tender, "TipAmount").signum() > 0) {
                order.addProperty("TipAmount", dec(order, "TipAmount").add(dec(tender, "TipAmount")));
                if (type == 0) TerminalHandler.addCashDrawerItem(call, TerminalHandler.TIPS, dec(tender, "TipAmount"), null);
            }
            paidBy.add(type == 0 ? "1" : type == 3 || type == 4 ? "2" : type == 5 ? "3"
                    : java.util.Arrays.asList(6, 7, 8, 9, 10, 13, 16, 17, 19).contains(type) ? "4" : "6"); // the app's mobile tender types
            sums = sums(order);
        }
        if (!refund && !paidBy.isEmpty()) order.addProperty("PaidBy", paidBy.size() > 1 ? "5" : paidBy.iterator().next());
        BigDecimal paid = sums[0], refunded = sums[1];
        boolean full = paid.compareTo(amount.add(dec(order, "TipAmount"))) >= 0 && paid.signum() > 0;
        String status = refunded.signum() > 0
                ? (refunded.compareTo(paid) >= 0 ? (full ? FULL_REFUNDED : PART_PAID_FULL_REFUNDED) : (full ? PART_REFUNDED : PART_PAID_PART_REFUNDED))
                : full ? PAID : paid.signum() > 0 ? PART_PAID : NOT_PAID;
        if (PAID.equals(status) && !PAID.equals(str(order, "PaymentStatus"))) creditGiftCards(held);
        order.addProperty("PaymentStatus", status);
        held.updated = System.currentTimeMillis();
        pos.event(2, call.employeeId(), obj("OrderId", order.get("OrderId"), "NewStatus", order.get("Status"),
                "OrderNumber", order.get("Number")));
    }

    /** The gift card lines of an order paid in full: each card, issued if new, gets its line's amount. */
    private void creditGiftCards(Held held) {
        JsonArray cards = array(pos.data, "GiftCards");
        for (JsonElement e : held.items()) {
            JsonObject item = e.getAsJsonObject();
            if (str(item, "CardNumber") == null) continue;
            JsonObject card = find(cards, "CardNumber", str(item, "CardNumber"));
            if (card == null) cards.add(card = obj("CardNumber", item.get("CardNumber"), "Balance", 0));
            card.addProperty("Balance", dec(card, "Balance").add(dec(item, "BasePrice").multiply(BigDecimal.valueOf(Math.max(integer(item, "Quantity", 1), 1)))));
        }
        pos.data.add("GiftCards", cards);
    }

    /** Paid and refunded sums of the order's transactions. */
    private static BigDecimal[] sums(JsonObject order) {
        BigDecimal paid = BigDecimal.ZERO, refunded = BigDecimal.ZERO;
        for (JsonElement t : order.getAsJsonArray("Transactions")) {
            BigDecimal value = dec(t.getAsJsonObject().getAsJsonObject("Tenders"), "TransactionAmount");
            if ("refund".equals(str(t.getAsJsonObject(), "TransactionType"))) refunded = refunded.add(value);
            else paid = paid.add(value);
        }
        return new BigDecimal[] {paid, refunded};
    }

    /** The order's receipt in RestaurantOrderReceipt's form. */
    private JsonObject receipt(Held held) {
        JsonObject order = held.order;
        JsonArray items = new JsonArray(), tenders = new JsonArray();
        Map<String, JsonObject> taxes = new HashMap<>(), discounts = new HashMap<>();
        BigDecimal subTotal = BigDecimal.ZERO;
        for (JsonElement e : held.items()) {
            JsonObject item = e.getAsJsonObject();
            JsonArray itemTaxes = held.itemTaxes.getOrDefault(str(item, "OrderItemId"), new JsonArray());
            int quantity = Math.max(integer(item, "Quantity", 1), 1);
            BigDecimal without = dec(item, "CalculatedPriceWithoutTax"), each = BigDecimal.valueOf(quantity);
            subTotal = subTotal.add(without);
            JsonArray itemDiscounts = new JsonArray(), itemMarkups = new JsonArray();
            for (JsonElement d : array(item, "Discounts")) {
                JsonObject info = d.getAsJsonObject();
                (info.has("IsMarkup") && info.get("IsMarkup").getAsBoolean() ? itemMarkups : itemDiscounts).add(info);
            }
            items.add(obj("OrderItemId", item.get("OrderItemId"), "Title", item.get("Name"), "Qty", quantity,
                    "PriceOriginal", item.get("BasePrice"), "PriceWithDiscount", without.divide(each, 2, RoundingMode.HALF_DOWN), "PriceTotalWithDiscount", without,
                    "PriceWithTax", dec(item, "CalculatedPrice").divide(each, 2, RoundingMode.HALF_DOWN), "PriceTotalWithTax", item.get("CalculatedPrice"),
                    "Taxes", itemTaxes, "Discounts", itemDiscounts, "Markups", itemMarkups, "Seat", item.get("Seat"), "Weight", item.get("Weight"),
                    "IsTaxExempt", held.taxExempt.contains(str(item, "OrderItemId")), "SentToKitchenPrinter", item.get("SentToKitchenPrinter"),
                    "MenuItem", obj("Name", item.get("Name"), "Price", item.get("BasePrice"), "Quantity", quantity, "Weight", item.get("Weight"), "UOM",
                            str(find(array(menu(str(order, "StoreId")), "Items"), "MenuItemId", str(item, "MenuItemId")), "UOM"))));
            for (JsonElement t : itemTaxes) {
                JsonObject tax = t.getAsJsonObject();
                JsonObject sum = taxes.computeIfAbsent(str(tax, "TaxId"), k -> obj("TaxId", tax.get("TaxId"),
                        "TaxRate", tax.get("TaxRate"), "TaxName", tax.get("TaxName"), "TotalAmount", 0));
                sum.addProperty("TotalAmount", dec(sum, "TotalAmount").add(dec(tax, "TotalAmount")));
            }
            for (JsonElement d : array(item, "Discounts")) {
                JsonObject info = d.getAsJsonObject();
                JsonObject sum = discounts.computeIfAbsent(str(info, "DiscountId") + info.get("IsMarkup"), k -> obj("Name", info.get("Name"),
                        "DiscountId", info.get("DiscountId"), "DiscountType", info.get("DiscountType"),
                        "DiscountValueType", info.get("DiscountValueType"), "IsMarkup", info.get("IsMarkup"), "TotalAmount", 0));
                sum.addProperty("TotalAmount", dec(sum, "TotalAmount").add(dec(info, "TotalAmount")));
            }
        }
        JsonArray discountList = new JsonArray(), markupList = new JsonArray();
        for (JsonObject d : discounts.values()) (d.remove("IsMarkup").getAsBoolean() ? markupList : discountList).add(d);
        BigDecimal[] sums = sums(order);
        for (JsonElement t : order.getAsJsonArray("Transactions")) {
            JsonObject tender = t.getAsJsonObject().getAsJsonObject("Tenders");
            tenders.add(obj("TenderAmount", tender.get("TransactionAmount"), "Change", 0, "TenderName", tender.get("PaymentTypeName"),
                    "Type", tender.get("PaymentCode"), "IsRefund", "refund".equals(str(t.getAsJsonObject(), "TransactionType"))));
        }
        JsonObject store = pos.store(str(order, "StoreId"));
        return obj("OrderId", order.get("OrderId"), "OrderNumber", order.get("Number"), "DateUtc", order.get("Created"),
                "StoreName", order.get("StoreName"), "LegalEntityName", store == null ? null : store.get("LegalEntityName"),
                "LegalEntityTaxNumber", store == null ? null : store.get("LegalEntityTaxNumber"), "Notes", order.get("Notes"),
                "ReceiptSettings", obj("Name", order.get("StoreName"), "EndingPhrase", store == null ? null : store.get("ReceiptEndingPhrase"),
                        "Address", store == null || !store.has("AddressDto") ? null : store.getAsJsonObject("AddressDto").get("FullAddress")),
                "WaiterName", str(order.getAsJsonObject("Employee"), "FirstName"), "SubTotal", subTotal,
                "TotalAmount", dec(order, "Amount").add(dec(order, "TipAmount")), "TotalPaid", sums[0], "Change", held.change, "Surcharge", 0, "ServiceFee", 0,
                "Tips", order.get("TipAmount"), "Taxes", PosServer.GSON.toJsonTree(new ArrayList<>(taxes.values())),
                "Discounts", discountList, "Markups", markupList, "OrderedItems", items, "DeletedOrderedItems", new JsonArray(),
                "Tenders", tenders, "PaymentType", order.get("PaidBy"), "IsRefunded", sums[1].signum() > 0,
                "PromoCodes", new JsonArray(), "TransactionNumber", order.getAsJsonArray("Transactions").size());
    }

    // --- lists, shared with the terminal and kitchen services ---

    /** GetPagedActiveOrders and GetPagedClosedOrders: the orders an OrdersFilter passes, as FilteredOrderItems. */
    static JsonObject list(PosServer pos, JsonObject filter, boolean active) {
        List<JsonObject> list = new ArrayList<>();
        long from = millis(filter.get("DateStart")), to = millis(filter.get("DateEnd"));
        String text = str(filter, "SearchText");
        for (Held held : pos.orders.values()) {
            JsonObject order = held.order;
            boolean closed = CLOSED.equals(held.status()) || VOID.equals(held.status());
            long created = millis(order.get("Created"));
            if (closed == active || created < from || (to > 0 && created > to)) continue;
            if (!passes(filter, "StoreIds", order.get("StoreId")) || !passes(filter, "Types", order.get("Type"))
                    || !passes(filter, "Statuses", order.get("Status"))
                    || !passes(filter, "EmployeeIds", order.getAsJsonObject("Employee").get("UserId"))) continue;
            if (str(filter, "CustomerId") != null && (!order.has("Customer") || !order.get("Customer").isJsonObject()
                    || !str(filter, "CustomerId").equals(str(order.getAsJsonObject("Customer"), "CustomerId")))) continue;
            if (text != null && !text.isEmpty() && !String.valueOf(order.get("Number")).contains(text)
                    && !String.valueOf(order.get("Notes")).toLowerCase().contains(text.toLowerCase())) continue;
            list.add(order);
        }
        JsonObject sort = filter.has("Sort") && filter.get("Sort").isJsonObject() ? filter.getAsJsonObject("Sort") : new JsonObject();
        String selector = str(sort, "Selector") == null ? "Created" : str(sort, "Selector");
        Comparator<JsonObject> order = Comparator.comparing(o -> o.has(selector) && o.get(selector).isJsonPrimitive()
                ? (o.get(selector).getAsJsonPrimitive().isNumber() ? String.format("%020.4f", o.get(selector).getAsDouble())
                : selector.equals("Created") ? String.format("%020d", millis(o.get(selector))) : o.get(selector).getAsString()) : "");
        boolean desc = sort.has("Desc") ? sort.get("Desc").getAsBoolean() : !active;
        list.sort(desc ? order.reversed() : order);
        return obj("Results", TerminalHandler.page(list, integer(filter, "Offset", 0), integer(filter, "Count", 50)),
                "Count", list.size(), "IsLocal", false);
    }

    private static boolean passes(JsonObject filter, String field, JsonElement value) {
        JsonArray allowed = array(filter, field);
        return allowed.size() == 0 || allowed.contains(value);
    }

    /** The orders added, updated and closed since a date, as ChangedActiveOrdersDigest. */
    static JsonObject digest(PosServer pos, JsonObject request) {
        long since = millis(request.get("LastDateUpdate"));
        JsonArray added = new JsonArray(), updated = new JsonArray(), deleted = new JsonArray();
        for (Held held : pos.orders.values()) {
            if (held.updated < since) continue;
            JsonElement id = held.order.get("OrderId");
            if (CLOSED.equals(held.status()) || VOID.equals(held.status())) deleted.add(id);
            else if (millis(held.order.get("Created")) >= since) added.add(id);
            else updated.add(id);
        }
        return obj("AddedItems", added, "UpdatedItems", updated, "DeletedItems", deleted, "DigestDate", now());
    }
}
