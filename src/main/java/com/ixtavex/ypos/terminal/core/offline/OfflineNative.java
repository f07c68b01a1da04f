/*
 * Keeps a parsed menu in three lookup maps and answers calculation requests against it as JSON
 * strings. loadMenu fills prices, itemTaxes and taxes and sets menuLoaded, and calcOrder reads
 * them. Both methods are synchronized on the instance, so an order is never priced against a
 * half-loaded menu. A successful loadMenu must come before calcOrder, which otherwise answers
 * ERROR_NO_MENU. The tender and test methods keep no state and take no lock. Most field reads go
 * through array, string and integer, which turn a missing or JSON-null field into an empty array,
 * null or 0.
 */
package com.ixtavex.ypos.terminal.core.offline;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The offline calculator, in Java: the first commit called a native library (yumapos-lib) that it
 * does not have. Each function takes and returns JSON as OfflineCalculator expects (NativeMenu in,
 * NativeOrderIn / NativeOrderOut, the tender requests / NativeCalcTenderFeesOut and
 * NativeCalcTenderParamsOut), with error_code 0 on success. All amounts are in minor units.
 *
 * What it calculates: each item's price from the loaded menu's price lists (or the price the user
 * set), plus its modifiers, times the quantity, and the item's taxes from the menu (added on top,
 * or taken out of the price when the menu's prices include taxes). Discounts, markups, promotions,
 * points and tender fees are not calculated: none come back.
 */
public class OfflineNative {

    /**
     * Codes returned in error_code, where 0 means success.
     */
    private static final int ERROR_NO_MENU = 1;
    private static final int ERROR_BAD_REQUEST = 2;

    /**
     * Menu price in minor units, keyed by each price-list item's "p" string. calcOrder's price
     * method looks this up with an order line's price_list_item_version_id.
     */
    private final Map<String, Integer> prices = new HashMap<>();
    /**
     * Tax links keyed by each menu item's "midv" string and looked up with an order line's
     * menu_item_version_id. Each link's tax_version_id points into taxes.
     */
    private final Map<String, JsonArray> itemTaxes = new HashMap<>();
    /**
     * Whole tax objects keyed by tax_version_id; calcOrder reads tax_rate as a percent, and
     * tax_id, from them.
     */
    private final Map<String, JsonObject> taxes = new HashMap<>();
    private boolean priceIncludesTaxes;
    private boolean menuLoaded;

    synchronized String loadMenu(String request) {
        try {
            JsonObject menu = JsonParser.parseString(request).getAsJsonObject();
            // Parsing comes before the reset, so malformed JSON keeps the previous menu. A failure
            // after this point leaves the maps part-filled with menuLoaded false, and calcOrder
            // refuses until a later load succeeds.
            menuLoaded = false;
            prices.clear();
            itemTaxes.clear();
            taxes.clear();
            for (JsonElement list : array(menu, "price_lists")) {
                for (JsonElement item : array(list.getAsJsonObject(), "price_list_items")) {
                    JsonObject o = item.getAsJsonObject();
                    // A later entry with the same key overwrites an earlier one, across all price
                    // lists.
                    prices.put(string(o, "p"), integer(o, "o"));
                }
            }
            for (JsonElement item : array(menu, "menuItems")) {
                JsonObject o = item.getAsJsonObject();
                itemTaxes.put(string(o, "midv"), array(o, "t"));
            }
            for (JsonElement tax : array(menu, "taxes")) {
                taxes.put(string(tax.getAsJsonObject(), "tax_version_id"), tax.getAsJsonObject());
            }
            // An absent flag means prices exclude taxes.
            priceIncludesTaxes = menu.has("price_includes_taxes") && menu.get("price_includes_taxes").getAsBoolean();
            menuLoaded = true;
            return answer(0);
        } catch (RuntimeException e) {
            return answer(ERROR_BAD_REQUEST);
        }
    }

    synchronized String calcOrder(String request) {
        if (!menuLoaded) {
            return answer(ERROR_NO_MENU);
        }
        try {
            JsonObject in = JsonParser.parseString(request).getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("store_id", string(in, "store_id"));
            out.addProperty("order_id", string(in, "order_id"));
            JsonArray items = new JsonArray();
            long amount = 0;
            for (JsonElement element : array(in, "order_items")) {
                JsonObject item = element.getAsJsonObject();
                // Negative quantities count as 0, and a modifier with no or zero quantity counts
                // once.
                int quantity = Math.max(integer(item, "quantity"), 0);
                int unit = price(item);
                // Modifiers add to the per-unit price. Item 500 with one modifier of 50 at
                // quantity 2 gives unit 600, and quantity 3 then gives total 1800.
                for (String kind : new String[]{"common_modifiers", "related_modifiers"}) {
                    for (JsonElement modifier : array(item, kind)) {
                        JsonObject m = modifier.getAsJsonObject();
                        unit += price(m) * Math.max(integer(m, "quantity"), 1);
                    }
                }
                // Widening before the multiply keeps unit times quantity from overflowing int.
                long total = (long) unit * quantity;
                JsonArray itemTaxesOut = new JsonArray();
                long taxTotal = 0;
                boolean exempt = item.has("exempt_taxes") && item.get("exempt_taxes").getAsBoolean();
                double rates = 0;
                // The first pass sums all linked rates so the tax-inclusive net can be taken out
                // in one division.
                for (JsonElement link : itemTaxes.getOrDefault(string(item, "menu_item_version_id"), new JsonArray())) {
                    JsonObject linked = taxes.get(string(link.getAsJsonObject(), "tax_version_id"));
                    if (linked != null) {
                        rates += linked.get("tax_rate").getAsDouble() / 100.0;
                    }
                }
                // Example with prices including taxes: total 1150 and taxes of 5 and 10 percent
                // give rates 0.15 and a net of about 1000, then tax amounts 50 and 100.
                double net = total / (1 + rates);
                for (JsonElement link : itemTaxes.getOrDefault(string(item, "menu_item_version_id"), new JsonArray())) {
                    JsonObject tax = taxes.get(string(link.getAsJsonObject(), "tax_version_id"));
                    if (tax == null) {
                        continue;
                    }
                    double rate = tax.get("tax_rate").getAsDouble() / 100.0;
                    // Without inclusion the rate applies to the full total: 1100 at 10 percent
                    // gives 110, and the item totals 1210. Each tax amount is rounded on its own.
                    long taxAmount = Math.round(priceIncludesTaxes ? net * rate : total * rate);
                    JsonObject taxOut = new JsonObject();
                    taxOut.addProperty("tax_id", string(tax, "tax_id"));
                    taxOut.addProperty("tax_version_id", string(tax, "tax_version_id"));
                    taxOut.addProperty("tax_rate", tax.get("tax_rate").getAsDouble());
                    taxOut.addProperty("potential_total_amount", taxAmount);
                    // An exempt item still reports the computed amount as potential and exempt,
                    // but adds nothing to taxTotal. In a tax-inclusive menu its full total
                    // therefore stays as the price.
                    taxOut.addProperty("total_amount", exempt ? 0 : taxAmount);
                    taxOut.addProperty("tax_exempt_total_amount", exempt ? taxAmount : 0);
                    // Per-unit values use long division and truncate, so 101 over quantity 2 gives
                    // 50. Quantity 0 gives 0 instead of dividing by zero.
                    taxOut.addProperty("one_amount", quantity == 0 ? 0 : taxAmount / quantity);
                    itemTaxesOut.add(taxOut);
                    if (!exempt) {
                        taxTotal += taxAmount;
                    }
                }
                // Tax-inclusive case: 1150 minus 150 leaves 1000, and withTax comes back to 1150.
                // Otherwise withoutTax is the whole total and the tax is added on top.
                long withoutTax = priceIncludesTaxes ? total - taxTotal : total;
                long withTax = withoutTax + taxTotal;

                JsonObject itemOut = new JsonObject();
                itemOut.addProperty("menu_item_version_id", string(item, "menu_item_version_id"));
                itemOut.addProperty("order_item_id", string(item, "order_item_id"));
                itemOut.addProperty("price_list_item_version_id", string(item, "price_list_item_version_id"));
                itemOut.addProperty("quantity", quantity);
                // price_original is the unit price with modifiers, not the menu price alone.
                itemOut.addProperty("price_original", unit);
                itemOut.addProperty("user_specified_price", integer(item, "user_specified_price"));
                itemOut.addProperty("price_with_discount", quantity == 0 ? 0 : withoutTax / quantity);
                itemOut.addProperty("price_with_tax", quantity == 0 ? 0 : withTax / quantity);
                itemOut.addProperty("price_total_with_discount", withoutTax);
                itemOut.addProperty("price_total_with_tax", withTax);
                itemOut.add("order_item_discounts", new JsonArray());
                itemOut.add("order_item_taxes", itemTaxesOut);
                items.add(itemOut);
                // The order amount sums each line's total with tax.
                amount += withTax;
            }
            out.add("order_items", items);
            out.add("order_discounts", new JsonArray());
            out.add("available_free_items", new JsonArray());
            out.addProperty("amount", amount);
            out.addProperty("error_code", 0);
            return out.toString();
        } catch (RuntimeException e) {
            return answer(ERROR_BAD_REQUEST);
        }
    }

    /** The round-trip check: the request comes back. */
    String calcTest(String request) {
        return request;
    }

    /** No surcharges or service fees: the fee list is empty. */
    String calculateTenderParams(String request) {
        // The request is not read.
        JsonObject out = new JsonObject();
        out.addProperty("error_code", 0);
        out.add("fees", new JsonArray());
        return out.toString();
    }

    /** The change is what the tenders give beyond the amount (never below 0). */
    String validateTenderParams(String request) {
        try {
            JsonObject in = JsonParser.parseString(request).getAsJsonObject();
            long tendered = 0;
            for (JsonElement tender : array(in, "tenders")) {
                tendered += integer(tender.getAsJsonObject(), "tender_amount");
            }
            JsonObject out = new JsonObject();
            out.addProperty("error_code", 0);
            // Example: tenders of 1000 and 500 against amount 1320 give change 180. Tenders below
            // the amount give 0.
            out.addProperty("change", Math.max(0, tendered - integer(in, "amount")));
            return out.toString();
        } catch (RuntimeException e) {
            return answer(ERROR_BAD_REQUEST);
        }
    }

    /** The price the user set, else the menu's price for the price-list item (0 when unknown). */
    private int price(JsonObject line) {
        // A zero, negative or missing user price falls through to the menu price.
        int userPrice = integer(line, "user_specified_price");
        if (userPrice > 0) {
            return userPrice;
        }
        Integer menuPrice = prices.get(string(line, "price_list_item_version_id"));
        return menuPrice != null ? menuPrice : 0;
    }

    private static String answer(int errorCode) {
        return "{\"error_code\":" + errorCode + "}";
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A missing field, or one that is not an array, reads as an empty array.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // getAsString throws on objects and arrays, which the callers turn into ERROR_BAD_REQUEST.
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static int integer(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A missing or null field reads as 0; a string that is not a number throws
        // NumberFormatException.
        return e != null && !e.isJsonNull() ? e.getAsInt() : 0;
    }
}
