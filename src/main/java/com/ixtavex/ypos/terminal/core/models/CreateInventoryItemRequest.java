/*
 * Holds the fields of a request to create an inventory item and turns them into an
 * InventoryCatalogItem, with UOM, UPC and SKU serialized under upper-case names for Gson.
 * toInventoryItem copies only the name, ids, base price, unit, UPC and SKU, so type, brand,
 * reorder point and menu-item fields never reach the catalog item.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItemType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;

public class CreateInventoryItemRequest {

    public String name;
    public String inventoryItemId;
    public String inventoryCategoryId;
    public BigDecimal basePrice;
    @SerializedName("UOM")
    public UOM uom;
    @SerializedName("UPC")
    public String upc;
    @SerializedName("SKU")
    public String sku;
    public MenuItemType inventoryItemType;
    public String brand;
    public BigDecimal reorderPoint;
    public boolean isMenuItem;
    public String menuItemCategoryId;

    public InventoryCatalogItem toInventoryItem() {
        InventoryCatalogItem result = new InventoryCatalogItem();
        result.name = name;
        result.inventoryItemId = inventoryItemId;
        result.inventoryCategoryId = inventoryCategoryId;
        result.basePrice = basePrice;
        result.uom = uom;
        // Available quantity is set to null rather than derived, since the request carries no
        // quantity.
        result.availableQuantity = null;
        result.upc = upc;
        result.sku = sku;
        return result;
    }
}
