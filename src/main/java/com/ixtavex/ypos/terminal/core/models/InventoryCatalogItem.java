/*
 * Describes a catalog item that can be added to an inventory act, supplying name, codes, unit,
 * price, stock and an optional lot id; the JSON keys SKU, UOM and UPC fill the lower-case fields.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;

public class InventoryCatalogItem {

	public String inventoryItemId;
	public String inventoryCategoryId;
    public String name;
    @SerializedName(value = "SKU")
    public String sku;
    @SerializedName(value = "UOM")
    public UOM uom;
    @SerializedName(value = "UPC")
    public String upc;
    public BigDecimal basePrice;
    public BigDecimal availableQuantity;
    public String inventoryLotId;
}
