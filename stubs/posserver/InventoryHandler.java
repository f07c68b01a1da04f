// Stand-in for the POS back-end's InventoryService.svc (part of PosServer): the calls of the app's
// InventoryApi. Locations, vendors, write-off reasons, categories and the catalog come from the
// "Inventory" part of the data file; acts created are kept (with their amount and vendor's name) and
// answered as kept, and an applied act changes the catalog's available quantities (receiving adds,
// write-off takes away, audit sets, transfer keeps). A write-off's item price is the item's BasePrice.
// The acts list's search text picks the act of that number.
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
import static posserver.PosServer.millis;
import static posserver.PosServer.now;
import static posserver.PosServer.obj;
import static posserver.PosServer.str;

/**
 * Every call first requires an authenticated employee and then dispatches on the call name;
 * unknown names give null. Created acts live only in the in-memory acts list, while
 * CreateInventoryItem writes new items back into pos.data's Inventory object. keep replaces an act
 * that has the same ActId and keeps its ActNumber, and computes Amount as the sum of Price times
 * Qty over the positions. ApplyAct stamps Executed, and an act already executed returns at once,
 * so applying it twice changes quantities only once. GetPagedActs lists the newest acts first,
 * because each match is inserted at the front.
 */
final class InventoryHandler extends PosServer.Service {
    /** Acts in creation order, each with its ActType (InventoryActType's code). */
    private final List<JsonObject> acts = new ArrayList<>();

    InventoryHandler(PosServer pos) {
        super(pos, "/InventoryService.svc/json/");
    }

    @Override
    JsonElement answer(PosServer.Call call) throws PosServer.Fail, PosServer.Unauthorized {
        call.employee();
        JsonObject body = call.bodyObject();
        JsonObject inventory = pos.data.has("Inventory") ? pos.data.getAsJsonObject("Inventory") : new JsonObject();
        switch (call.name) {
            case "GetInventoryActCreationInfo":
                return obj("InventoryLocations", array(inventory, "Locations"), "ProductionShops", array(inventory, "ProductionShops"),
                        "WriteOffReasons", array(inventory, "WriteOffReasons"), "InventoryVendors", array(inventory, "Vendors"));
            case "GetInventoryItemCreationInfo": {
                JsonArray menuCategories = new JsonArray();
                for (JsonElement menu : array(pos.data, "Menus")) {
                    for (JsonElement c : array(menu.getAsJsonObject(), "Categories"))
                        menuCategories.add(obj("Id", c.getAsJsonObject().get("CategoryId"), "Title", c.getAsJsonObject().get("Name")));
                }
                return obj("InventoryCategories", array(inventory, "Categories"), "MenuCategories", menuCategories, "UOMSettings", null);
            }
            case "GetInventoryCatalog": {
                JsonArray categories = new JsonArray();
                for (JsonElement c : array(inventory, "Categories"))
                    categories.add(obj("InventoryCategoryId", c.getAsJsonObject().get("Id"), "Name", c.getAsJsonObject().get("Title")));
                return obj("Categories", categories, "Items", array(inventory, "Items"));
            }
            case "CreateInventoryItem": {
                JsonArray items = array(inventory, "Items");
                body.addProperty("InventoryItemId", PosServer.newId());
                if (!body.has("AvailableQuantity")) body.addProperty("AvailableQuantity", 0);
                items.add(body);
                inventory.add("Items", items);
                pos.data.add("Inventory", inventory);
                return new JsonObject();
            }
            case "CreateOrUpdateInventoryReceiving":
                return keep(body, "2");
            case "CreateOrUpdateInventoryAudit":
                return keep(body, "4");
            case "CreateOrUpdateInventoryTransfer":
                return keep(body, "6");
            case "CreateOrUpdateInventoryWriteOff":
                return keep(body, "7");
            case "GetInventoryReceiving":
            case "GetInventoryAudit":
            case "GetInventoryTransfer":
            case "GetInventoryWriteOff":
                return act(call.query.get("id"));
            case "GetWriteOffItemPrice":
                return obj("InventoryItemId", body.get("InventoryItemId"), "Price",
                        dec(find(array(inventory, "Items"), "InventoryItemId", str(body, "InventoryItemId")), "BasePrice"));
            case "GetPagedActs": {
                List<JsonObject> list = new ArrayList<>();
                long from = millis(body.get("CreatedFrom")), to = millis(body.get("CreatedTo"));
                String search = str(body, "SearchText");
                for (JsonObject act : acts) {
                    long created = millis(act.get("Created"));
                    JsonArray types = array(body, "ActTypes");
                    boolean found = search == null || search.isEmpty() || search.equals(str(act, "ActNumber"));
                    if ((types.size() == 0 || types.contains(act.get("ActType"))) && created >= from && (to == 0 || created <= to) && found)
                        list.add(0, act);
                }
                return obj("Count", list.size(), "Results", TerminalHandler.page(list, PosServer.integer(body, "Offset", 0),
                        PosServer.integer(body, "Count", 0)));
            }
            case "ApplyAct": {
                JsonObject act = act(str(body, "ActId"));
                if (act.has("Executed") && !act.get("Executed").isJsonNull()) return new JsonObject();
                act.addProperty("Executed", now());
                for (JsonElement p : array(act, "Positions")) {
                    JsonObject position = p.getAsJsonObject();
                    JsonObject item = find(array(inventory, "Items"), "InventoryItemId", str(position, "InventoryId"));
                    if (item == null) continue;
                    BigDecimal available = dec(item, "AvailableQuantity"), qty = position.has("Qty") ? dec(position, "Qty") : dec(position, "Quantity");
                    switch (str(act, "ActType")) {
                        case "2":
                            available = available.add(qty);
                            break;
                        case "4":
                            available = qty;
                            break;
                        case "7":
                            available = available.subtract(qty);
                            break;
                        default:
                            break;
                    }
                    item.addProperty("AvailableQuantity", available);
                }
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    private JsonElement keep(JsonObject act, String type) {
        JsonObject old = str(act, "ActId") == null ? null : find(toArray(), "ActId", str(act, "ActId"));
        if (old != null) acts.remove(old);
        if (str(act, "ActId") == null) act.addProperty("ActId", PosServer.newId());
        act.addProperty("ActType", type);
        act.addProperty("ActNumber", old != null ? old.get("ActNumber").getAsLong() : acts.size() + 1);
        if (!act.has("Created") || act.get("Created").isJsonNull()) act.addProperty("Created", now());
        BigDecimal amount = BigDecimal.ZERO;
        for (JsonElement p : array(act, "Positions")) amount = amount.add(dec(p.getAsJsonObject(), "Price").multiply(dec(p.getAsJsonObject(), "Qty")));
        act.addProperty("Amount", amount);
        JsonObject vendor = find(array(pos.data.getAsJsonObject("Inventory"), "Vendors"), "Id", str(act, "InventoryVendorId"));
        if (vendor != null) act.addProperty("VendorName", str(vendor, "Title"));
        acts.add(act);
        return act;
    }

    private JsonObject act(String id) throws PosServer.Fail {
        JsonObject act = find(toArray(), "ActId", id);
        if (act == null) throw new PosServer.Fail(PosServer.ORDER_NOT_FOUND, "Act " + id + " not found");
        return act;
    }

    private JsonArray toArray() {
        JsonArray array = new JsonArray();
        for (JsonObject act : acts) array.add(act);
        return array;
    }
}
