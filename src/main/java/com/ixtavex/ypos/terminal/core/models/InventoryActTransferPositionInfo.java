/*
 * Represents a line of a stock transfer and converts to and from InventoryActPositionInfo.
 * Building it from a position copies fields as they are, nulls included, while the reverse
 * conversion uses the safe getters here to turn null quantities into zero.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;

public class InventoryActTransferPositionInfo {

	public String inventoryItemId;
	public String title;
	public BigDecimal availableQuantity;
	public BigDecimal quantity;
	@SerializedName(value = "UPC")
    public String upc;
	@SerializedName(value = "SKU")
    public String sku;
    public UOM uom;

	/**
	 * The position's inventoryId becomes inventoryItemId here; price and lot id are not carried
	 * over.
	 */
	public InventoryActTransferPositionInfo(InventoryActPositionInfo actPosition) {
		this.availableQuantity = actPosition.availableQty;
		this.inventoryItemId = actPosition.inventoryId;
		this.quantity = actPosition.qty;
		this.sku = actPosition.sku;
		this.title = actPosition.title;
        this.upc = actPosition.upc;
        this.uom = actPosition.uom;
    }

	public String getTitleSafe() {
		return title == null ? "Nameless" : title;
	}

	public BigDecimal getQtySafe() {
		return quantity == null ? BigDecimal.ZERO : quantity;
	}

	public BigDecimal getAvailableQtySafe() {
		return availableQuantity == null ? BigDecimal.ZERO : availableQuantity;
	}
}
