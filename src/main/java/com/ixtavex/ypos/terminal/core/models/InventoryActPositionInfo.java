/*
 * Represents one line of an inventory act, built from a catalog item, from a dialog's AmountState,
 * or from a transfer line. Price and quantity can be replaced later through applyAmounts, and
 * getTotalPrice multiplies them. The null-safe getters substitute a default text or zero, so a
 * line whose fields came back missing can still be shown.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.inventory.AddItemDialog.AmountState;

import java.math.BigDecimal;
import java.util.UUID;

public class InventoryActPositionInfo {

	public String inventoryAuditItemId;
	public String inventoryItemId;
	public String inventoryId;
    public String inventoryLotId;
	public String title;
	/**
	 * The JSON key Price fills basePrice.
	 */
	@SerializedName(value = "Price")
	public BigDecimal basePrice;
	public BigDecimal qty;
	public BigDecimal availableQty;
    public UOM uom;
    @SerializedName(value = "SKU")
    public String sku;
    @SerializedName(value = "UPC")
    public String upc;

    public InventoryActPositionInfo() {
	}

    /**
     * A catalog item without a lot id gets a freshly generated random UUID, so two lines built
     * from the same lotless item carry different lot ids; availableQty and inventoryAuditItemId
     * stay null.
     */
    public InventoryActPositionInfo(InventoryCatalogItem item, BigDecimal ioQty, BigDecimal price) {
		this.title = item.name;
        this.upc = item.upc;
        this.sku = item.sku;
        this.uom = item.uom;
        this.inventoryId = item.inventoryItemId;
        this.inventoryLotId = item.inventoryLotId != null ? item.inventoryLotId : UUID.randomUUID().toString();
		this.basePrice = price;
		this.qty = ioQty;
	}

    /**
     * Same mapping as the previous constructor, but price and quantity come from the AmountState.
     */
    public InventoryActPositionInfo(InventoryCatalogItem item, AmountState ioQty) {
        this.title = item.name;
        this.upc = item.upc;
        this.sku = item.sku;
        this.uom = item.uom;
        this.inventoryId = item.inventoryItemId;
        this.inventoryLotId = item.inventoryLotId != null ? item.inventoryLotId : UUID.randomUUID().toString();
        this.basePrice = ioQty.getBasePrice();
        this.qty = ioQty.getQty();
    }

	/**
	 * Price is set to zero and quantities come through the safe getters, so null transfer values
	 * become zero; inventoryLotId stays null here.
	 */
	public InventoryActPositionInfo(InventoryActTransferPositionInfo transferPosition) {
		this.title = transferPosition.title;
        this.upc = transferPosition.upc;
        this.sku = transferPosition.sku;
        this.uom = transferPosition.uom;
        this.inventoryId = transferPosition.inventoryItemId;
		this.basePrice = BigDecimal.ZERO;
        this.qty = transferPosition.getQtySafe();
		this.availableQty = transferPosition.getAvailableQtySafe();
	}

	public String getTitleSafe() {
		return title == null ? "Nameless" : title;
	}

	public BigDecimal getQtySafe() {
		return qty == null ? BigDecimal.ZERO : qty;
	}

    public void applyAmounts(BigDecimal qty, BigDecimal basePrice) {
        this.basePrice = basePrice;
        this.qty = qty;
    }

    public void applyAmounts(AmountState amounts) {
        this.basePrice = amounts.getBasePrice();
        this.qty = amounts.getQty();
    }

    /**
     * Returns zero when either value is null; for example basePrice 1.50 and qty 3 give 4.50.
     */
    public BigDecimal getTotalPrice() {
        return this.basePrice != null && this.qty != null ? this.basePrice.multiply(this.qty) : BigDecimal.ZERO;
	}
}
