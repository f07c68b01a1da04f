/*
 * Holds the lookup lists offered when an inventory act is being created.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InventoryActCreationInfo {

    public List<InventoryEntity> inventoryLocations;
    public List<InventoryEntity> productionShops;
    public List<InventoryEntity> writeOffReasons;
	/**
	 * Gson reads this list from either the InventoryVendors or the IvnentoryVendors key, and
	 * writes it as InventoryVendors.
	 */
	@SerializedName(value = "InventoryVendors", alternate = "IvnentoryVendors")
    public List<InventoryEntity> inventoryVendors;
}
